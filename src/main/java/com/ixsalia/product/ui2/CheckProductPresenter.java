/*
 * Contract for checking a product entity, reporting through a callback, and resetting state.
 */
package com.ixsalia.product.ui2;

import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.listener.ActionCallback;

public interface CheckProductPresenter {
    boolean checkProduct(ProductDialogEntity dialogEntity, ActionCallback callback);
    void reset();
}
