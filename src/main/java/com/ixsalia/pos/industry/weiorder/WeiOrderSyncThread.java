/*
 * Runs once in the background to refresh the weshop settings, the takeout account binding and the
 * pending takeout orders. It then sends a broadcast so the cashier screen refreshes its takeout
 * order count.
 */
package com.ixsalia.pos.industry.weiorder;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixsalia.takeaway.TakeAwayHelper;
import com.ixsalia.takeaway.TakeawayAccountHelper;
import com.ixsalia.util.NetworkUtil;

/**
 * 收银界面打开时在后台同步一次微店和外卖的状态: 微店开通设置、外卖平台绑定状态和待处理的外卖单,
 * 完成后通知收银界面刷新外卖单数量 (广播 pos_activity_change_data_takeorderscount)
 */
public class WeiOrderSyncThread extends Thread {

    private static final String TAG = "WeiOrderSyncThread";

    private final Context context;

    public WeiOrderSyncThread(Context context) {
        super("wei-order-sync");
        // Keeps only the application context, so the running thread does not hold on to the
        // caller's Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }
        try {
            // A failure here is only logged; the account and order sync still run.
            WeshopSettingsManager.getInstance(context).refresh();
        } catch (Exception e) {
            Log.w(TAG, "weshop settings sync failed", e);
        }
        try {
            TakeawayAccountHelper.refresh(context);
            TakeAwayHelper.fetchOrders(context);
        } catch (Exception e) {
            Log.w(TAG, "sync failed", e);
            // Returns before the broadcast, so the screen is not told to refresh after a failed
            // account or order sync.
            return;
        }
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent("pos_activity_change_data_takeorderscount").setPackage(context.getPackageName()));
    }
}
