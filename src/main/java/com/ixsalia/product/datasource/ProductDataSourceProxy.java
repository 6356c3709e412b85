/*
 * Routes every product pair call to either the local or the remote data source, chosen from the
 * product data mode in LQKConfiguration. The choice is made on the first call and cached in the
 * delegate field, so each later call goes to the same source even if the configured mode changes
 * afterwards.
 */
package com.ixsalia.product.datasource;

import android.content.Context;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.product.ui.ProductFileRepository;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.List;

/**
 * Description: 代理实现，根据当前配置选择本地/远程数据源
 */
public class ProductDataSourceProxy implements ProductFileRepository {
    Context context;

    public ProductDataSourceProxy(Context context) {
        this.context = context;
    }

    @Override
    public List<HashMap<String, String>> queryProducts(String keyword, int pageSize) {
        return getDelegate().queryProducts(keyword, pageSize);
    }

    /**
     * Null until the first call to getDelegate, then kept for the life of the proxy.
     */
    private ProductFileRepository delegate;

    public ProductFileRepository getDelegate() {
        if (delegate == null) {
            // Mode 0 selects the local database; any other value, such as 1, selects the remote
            // source.
            if (LQKConfiguration.getInstance().getProductDataMode() == 0) {
                delegate = new LocalProductDataSource(context);
            } else {
                delegate = new RemoteProductDataSource(context);
            }
        }
        return delegate;
    }

    @Override
    public boolean isReady() {
        return getDelegate().isReady();
    }

    @Override
    public NetworkResponse3 uploadFile(String cOldBigProductID, String cBigProductID, String cSmallProductID, String cSmallProductCount) {
        return getDelegate().uploadFile(cOldBigProductID, cBigProductID, cSmallProductID, cSmallProductCount);
    }

    @Override
    public boolean isValid(String cBigProductID) {
        return getDelegate().isValid(cBigProductID);
    }

    @Override
    public boolean copyFile(String cBigProductID, String operation) {
        // The first argument is passed on as the product ID to check.
        return getDelegate().copyFile(cBigProductID, operation);
    }
}
