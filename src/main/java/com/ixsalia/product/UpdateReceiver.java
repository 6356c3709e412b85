/*
 * Refreshes the locally stored stock-warning data through StockWarningModel whenever it receives a
 * broadcast, then closes the model.
 */
package com.ixsalia.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.DbConfiguration;
import com.ixsalia.product.models.StockWarningModel;

/**
 * 数据更新广播接收器
 * 接收到广播以后, 对库存警报的数据刷新
 */
public class UpdateReceiver extends BroadcastReceiver {

    final private static String TAG = UpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "start stock waring");
        // 当存在库存管理，并且启用库存警报的情况，才启用这个功能
        final boolean hasStock = RootApplication.getDbHelper().hasStockManagement();
        final boolean enabledWarning = RootApplication.getDbHelper().isStockWarningEnabled();
        // Refreshes only when stock management and warnings are both enabled and the store mode is
        // exactly 0.
        if (hasStock && enabledWarning && DbConfiguration.getInstance().getStoreMode() == 0) {
            // 刷新本地库存数据
            StockWarningModel stockWarningModel = new StockWarningModel(context);
            stockWarningModel.refreshStockWarnings();
            stockWarningModel.close();
        }
    }
}
