/*
 * Sends an app-wide broadcast after local data has been updated by sync, so that screens
 * registered for ACTION_DATA_CHANGED can reload.
 */
package com.ixsalia.util;

import android.content.Context;
import android.content.Intent;

/**
 * 本地数据被同步更新后，发出应用内广播 {@link #ACTION_DATA_CHANGED}，打开着的页面据此刷新。
 */
public class DataChangeNotifier {
    public static final String ACTION_DATA_CHANGED = "com.ixsalia.action.DATA_CHANGED";

    private DataChangeNotifier() {
    }

    public static void notifyChanged(Context context) {
        Intent intent = new Intent(ACTION_DATA_CHANGED);
        // 只发给本应用
        intent.setPackage(context.getPackageName());
        // Only receivers registered for exactly this action string get the intent; renaming the
        // constant breaks every listener.
        context.sendBroadcast(intent);
    }
}
