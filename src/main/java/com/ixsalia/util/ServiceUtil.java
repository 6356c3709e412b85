package com.ixsalia.util;

import android.content.Context;

/**
 * 系统服务
 */
public class ServiceUtil {

    /**
     * 取系统服务 (Context.getSystemService)
     */
    public static Object getSystemService(Context context, String name) {
        return context.getSystemService(name);
    }
}
