package com.ixsalia.marker;

/**
 * 标记接口。
 */
public interface Marker {
}
