/*
 * Callback reporting a chosen folder path with its index and an execAction flag.
 */
package com.ixsalia.product.ui;

/**
 * description:选择文件夹的回调
 */

public interface PathSelectCallback {
    void onSelect(String path, int index, boolean execAction);
}
