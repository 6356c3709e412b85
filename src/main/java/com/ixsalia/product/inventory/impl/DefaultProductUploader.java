/*
 * Forwards every upload to a saver chosen on first use from the configured product save mode. Mode
 * 0 selects LocalProductSaver and mode 1 selects RemoteProductSaver, each built with the activity
 * and the save listener. The chosen saver is cached, so a later change of save mode doesn't affect
 * this instance.
 */
package com.ixsalia.product.inventory.impl;

import android.app.Activity;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.inventory.ProductUploader;
import com.ixsalia.product.listener.ProductSaveListener;
import com.ixsalia.product.save.LocalProductSaver;
import com.ixsalia.product.save.RemoteProductSaver;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.List;

public class DefaultProductUploader implements ProductUploader {
    private Activity activity;
    private ProductUploader delegate;
    private ProductSaveListener checker;

    public DefaultProductUploader(Activity activity, ProductSaveListener checker) {
        this.activity = activity;
        this.checker = checker;
    }

    /**
     * The mode is read only while delegate is null. For a mode other than 0 or 1, no saver is
     * created and this returns null.
     */
    public ProductUploader getDelegate() {
        if (delegate == null) {
            if (LQKConfiguration.getInstance().getProductSaveMode() == 0) {
                delegate = new LocalProductSaver(activity, checker);
            } else if (LQKConfiguration.getInstance().getProductSaveMode() == 1) {
                delegate = new RemoteProductSaver(activity, checker);
            }
        }
        return delegate;
    }

    @Override
    public NetworkResponse3 uploadProducts(List<ProductDialogEntity> productEntities, boolean updateStock) {
        return getDelegate().uploadProducts(productEntities, updateStock);
    }

    @Override
    public NetworkResponse3 uploadWithFlag(boolean for_taobao_sync, ProductDialogEntity entity) throws Exception {
        return getDelegate().uploadWithFlag(for_taobao_sync,entity);
    }

    @Override
    public NetworkResponse3 uploadByCode(String values) throws Exception {
        return getDelegate().uploadByCode(values);
    }

    @Override
    public NetworkResponse3 uploadProduct(ProductDialogEntity dialogEntity) throws Exception {
        return getDelegate().uploadProduct(dialogEntity);
    }
}
