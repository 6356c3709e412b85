/*
 * Adds nothing to ProductSourceSelector; the constructor forwards only the activity to the
 * superclass, and the view argument is not kept.
 */
package com.ixsalia.product.ui.presenter;

import android.app.Activity;

import com.ixsalia.product.importing.ImportBaseView;
import com.ixsalia.product.source.ProductSourceSelector;

/**
 * 库存预警：分页读取预警商品，清除单个或全部商品的预警。本地模式读写本地数据库，联网模式请求服务器
 * （见 {@link ProductSourceSelector}）。在后台线程调用。
 */
public class WarningPresenter extends ProductSourceSelector {

    public WarningPresenter(Activity activity, ImportBaseView view) {
        super(activity);
    }
}
