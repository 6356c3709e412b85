package com.ixsalia.util;

import android.content.Context;

/**
 * 取系统服务：拿不到时（服务不存在或调用出错）返回 null，不抛异常。
 */
public class ServiceUtils {

    private ServiceUtils() {
    }

    public static Object getSystemServiceCompat(Context context, String name) {
        try {
            return context.getApplicationContext().getSystemService(name);
        } catch (RuntimeException e) {
            AppLog.print("getSystemService " + name + " failed: " + e);
            return null;
        }
    }
}
