/*
 * Callback that ProductSaver uses to toggle the loading state, report barcode-scale attribute
 * creation and hand over a newly created product entity.
 */
package com.ixsalia.product.listener;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.entity.ProductDialogEntity;

public interface ProductSaveListener {
    /**
     * 设置是否显示加载中
     */
    void setLoading(boolean flag);

    /**
     * 创建条码秤属性后执行
     */
    void onAfterCreateBarcodeScaleAttribute(ProductDialogEntity entity);

    /**
     * 创建商品成功
     */
    void onCreateProductSuccess(ProductEntity productEntity);
}
