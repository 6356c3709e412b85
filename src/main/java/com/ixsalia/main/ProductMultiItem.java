/*
 * Wraps a product with a row type so that a multi-type list adapter can pick the row layout
 * through getItemType. Only the constructor sets these two values.
 */
package com.ixsalia.main;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ixsalia.db.entity.ProductEntity;

public class ProductMultiItem implements MultiItemEntity {
    private int itemType;
    private ProductEntity product;

    public ProductMultiItem(int type, ProductEntity product) {
        this.product = product;
        this.itemType = type;
    }

    public ProductEntity getProduct() {
        return product;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
