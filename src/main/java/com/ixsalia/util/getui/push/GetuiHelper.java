/*
 * Starts the push SDK with the application context, but only when GlobalConfig reports push
 * enabled; otherwise init does nothing.
 */
package com.ixsalia.util.getui.push;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.ixsalia.util.GlobalConfig;

/**
 * 个推推送：应用设置里开启推送时初始化推送 SDK。
 */
public class GetuiHelper {

    private GetuiHelper() {
    }

    public static void init(Context context) {
        if (GlobalConfig.instance.isPushEnabled()) {
            PushManager.getInstance().initialize(context.getApplicationContext());
        }
    }
}
