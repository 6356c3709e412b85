package com.ixsalia.product.ui.presenter;

import android.app.Activity;

import androidx.annotation.WorkerThread;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.product.importing.ImportBaseView;
import com.ixsalia.product.models.StockWarningModel;

import java.util.List;

/**
 * 库存预警：分页读取预警商品，清除单个商品的预警。在后台线程调用。
 */
public class WarningPresenter {
    /** 每页商品数，与界面判断是否还有下一页的数量一致 */
    public static final int PAGE_SIZE = 50;

    private final Activity activity;
    private final ImportBaseView view;

    public WarningPresenter(Activity activity, ImportBaseView view) {
        this.activity = activity;
        this.view = view;
    }

    /**
     * @param pageIndex 从 0 开始
     */
    @WorkerThread
    public List<ProductEntity> loadProducts(int pageIndex) {
        StockWarningModel model = new StockWarningModel(activity);
        try {
            return model.listWarningPage(PAGE_SIZE, pageIndex);
        } finally {
            model.close();
        }
    }

    /**
     * 清除一个商品的预警标记
     */
    @WorkerThread
    public boolean clearWarning(String productId) {
        StockWarningModel model = new StockWarningModel(activity);
        try {
            model.setValue("fSpareField1", "0");
            model.setUpdateWhere("nShopID = ? AND _id = ?", new String[]{model.getShopId(), productId});
            return model.update();
        } finally {
            model.close();
        }
    }

    /**
     * 清除全部商品的预警标记
     */
    @WorkerThread
    public boolean clearAllWarnings() {
        StockWarningModel model = new StockWarningModel(activity);
        try {
            return model.resetStockWarnings();
        } finally {
            model.close();
        }
    }
}
