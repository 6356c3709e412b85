/*
 * A one-method check that DatabaseSession's default sold-out handler calls when a checker is set.
 */
package com.ixsalia.doc;

/**
 * 判断商品是否还在本地商品资料中
 */
public interface ProductChecker {
    boolean hasProduct(long productId);
}
