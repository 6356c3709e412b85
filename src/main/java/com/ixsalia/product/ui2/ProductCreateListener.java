/*
 * Callbacks for after a product is created and after barcode scale attributes are created for an
 * entity.
 */
package com.ixsalia.product.ui2;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.entity.ProductDialogEntity;

public interface ProductCreateListener {
    void onCreateProductSuccess(ProductEntity productEntity);
    void onAfterCreateBarcodeScaleAttribute(ProductDialogEntity entity);
}
