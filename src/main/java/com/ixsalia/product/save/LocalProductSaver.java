/*
 * Local-only product saver: each override just calls the ProductSaver implementation, and
 * uploadProducts is inherited unchanged. Saving with this class therefore writes straight to the
 * local database, with the scale push and background sync that ProductSaver performs, and never
 * posts to the server first.
 */
package com.ixsalia.product.save;

import android.app.Activity;

import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.listener.ProductSaveListener;
import com.ixsalia.util.network.response.NetworkResponse3;

public class LocalProductSaver extends ProductSaver {

    public LocalProductSaver(Activity activity, ProductSaveListener callback) {
        super(activity, callback);
    }

    @Override
    public NetworkResponse3 uploadWithFlag(boolean isNetwork, ProductDialogEntity productDialogEntity) throws Exception {
        return super.uploadWithFlag(isNetwork, productDialogEntity);
    }

    @Override
    public NetworkResponse3 uploadByCode(String productid) throws Exception {
        return super.uploadByCode(productid);
    }



    @Override
    public NetworkResponse3 uploadProduct(ProductDialogEntity productDialogEntity) throws Exception {
        return super.uploadProduct(productDialogEntity);
    }
}
