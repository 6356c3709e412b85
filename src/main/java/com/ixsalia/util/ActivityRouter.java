/*
 * Returns the main screen's class as stored in CrashApplication.mainActivityClass; the context
 * argument is not used.
 */
package com.ixsalia.util;

import android.content.Context;

import com.ixsalia.crash.model.CrashApplication;

/**
 * 页面跳转的目的页
 */
public class ActivityRouter {

    /**
     * 主界面（登录后进入的收银界面）
     */
    public static Class<?> getHomeActivity(Context context) {
        return CrashApplication.mainActivityClass;
    }
}
