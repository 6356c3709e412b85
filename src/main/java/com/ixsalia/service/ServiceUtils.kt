/*
 * Looks up running services through ActivityManager and matches the class name exactly; returns
 * false if the application instance or the system service is unavailable.
 */
package com.ixsalia.service

import android.app.ActivityManager
import android.content.Context
import com.ixsalia.basic.RootApplication

/**
 * 服务状态
 */
object ServiceUtils {

    /**
     * 本应用的服务 className 是否在运行
     */
    @JvmStatic
    fun isServiceRunning(className: String): Boolean {
        val context = RootApplication.getInstance() ?: return false
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        @Suppress("DEPRECATION")
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == className }
    }
}
