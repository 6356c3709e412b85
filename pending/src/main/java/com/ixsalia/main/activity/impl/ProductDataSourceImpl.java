package com.ixsalia.main.activity.impl;

import android.content.Context;

import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.main.SelectedProductAdapter;
import com.ixsalia.main.activity.ProductDataSource;
import com.ixsalia.main.product.PosProductRepositoryImpl;

import java.util.ArrayList;
import java.util.List;

public class ProductDataSourceImpl implements ProductDataSource {
    private ProductDataSource delegate;

    private Context context;

    public ProductDataSourceImpl(Context context) {
        this.context = context;
    }

    public ProductDataSource getDelegate() {
        if (null == delegate) {
            delegate = new PosProductRepositoryImpl(context);
        }
        return delegate;
    }

    @Override
    public List<ProductMultiItem> searchActivities(long tags, String productName, int productType, int idx) {
        return getDelegate().searchActivities(tags, productName, productType, idx);
    }

    @Override
    public String encodeActivities(ArrayList<PosActivityProductEntity> activities) {
        return getDelegate().encodeActivities(activities);
    }

    @Override
    public void setObserver(SelectedProductAdapter productAdapter) {
        getDelegate().setObserver(productAdapter);
    }

    @Override
    public List<ProductMultiItem> queryActivities(long nShopId, String productActivityId, int status, int categoryOrFlag) {
        return getDelegate().queryActivities(nShopId, productActivityId, status,  categoryOrFlag);
    }

    @Override
    public int countActivities(long nShopId) {
        return getDelegate().countActivities(nShopId);
    }

    @Override
    public boolean validateProductsWithMode(List<ProductEntity> productList, int productType) {
        return getDelegate().validateProductsWithMode(productList, productType);
    }

    @Override
    public boolean validateProducts(List<ProductEntity> productList) {
        return getDelegate().validateProducts(productList);
    }

    @Override
    public void saveActivityProduct(PosActivityProductEntity activityInfo) {
        getDelegate().saveActivityProduct(activityInfo);
    }
}
