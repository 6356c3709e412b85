/*
 * Adds nothing to ProductDataSourceProxy; the constructor forwards only the context, and the view
 * argument is not kept.
 */
package com.ixsalia.product.ui.impl;

import android.content.Context;

import com.ixsalia.product.datasource.ProductDataSourceProxy;
import com.ixsalia.product.importing.ProductBaseView;

/**
 * 库存自动转换的配对数据：本地或服务器（联网模式），结果由页面自己显示
 */
public class StockConversionPresenter extends ProductDataSourceProxy {

    public StockConversionPresenter(Context context, ProductBaseView view) {
        super(context);
    }
}
