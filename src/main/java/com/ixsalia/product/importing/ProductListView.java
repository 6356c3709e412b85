/*
 * View fed products one at a time, or as a list of products sharing a price.
 */
package com.ixsalia.product.importing;

import com.ixsalia.db.entity.ProductEntity;

import java.util.List;

public interface ProductListView extends BaseView{

    /**
     * 增加数据
     */
    void addData(ProductEntity productEntity);

    /**
     * 增加同价数据
     */
    void addSamePriceData(List<ProductEntity> productEntities);
}
