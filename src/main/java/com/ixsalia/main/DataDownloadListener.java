/*
 * Receives table-download progress for the cashier screen and only logs it. After a successful
 * finish, it asks the screen to reload all its data through a broadcast.
 */
package com.ixsalia.main;

import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 收银界面"有数据需要下载"时的下载进度监听：记录进度，下载成功后通知收银界面重新载入全部数据
 */
public class DataDownloadListener {
    private static final String TAG = "DataDownloadListener";
    private final WeakReference<PosActivity> activityRef;

    public DataDownloadListener(PosActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * @param current 已下载的数据表数
     * @param total   要下载的数据表数
     */
    public void onProgress(int current, int total) {
        Log.d(TAG, "download progress " + current + "/" + total);
    }

    public void onFinished(boolean success) {
        Log.d(TAG, "download finished, success = " + success);
        PosActivity activity = activityRef.get();
        if (success && activity != null && !activity.isFinishing()) {
            // The broadcast is limited to this app's package. It is skipped on failure, or once
            // the screen has been collected or is finishing.
            activity.sendBroadcast(new Intent("pos_activity_change_data_all").setPackage(activity.getPackageName()));
        }
    }
}
