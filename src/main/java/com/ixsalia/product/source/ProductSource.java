/*
 * Contract shared by the local and remote stock-warning sources: load a page of products, clear
 * all warnings or clear one.
 */
package com.ixsalia.product.source;

import com.ixsalia.db.entity.ProductEntity;

import java.util.List;

public interface ProductSource {
    List<ProductEntity> loadProducts(int pageIndex);
    boolean clearAllWarnings();
    boolean clearWarning(String proId);
}
