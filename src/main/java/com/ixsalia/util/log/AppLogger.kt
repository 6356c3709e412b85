/*
 * Sends messages to logcat at debug, info, error or verbose level. The tag POS is used when no tag
 * or a null tag is given, and a null msg is logged as the text "null". A separate
 * java.util.logging Logger named Network is created lazily on the first getLogger call.
 */
package com.ixsalia.util.log

import android.util.Log
import java.util.logging.Logger

/**
 * 应用日志：统一输出到 logcat。
 *
 * Java 里可以静态调用（AppLogger.log(...)），也可以经 AppLogger.INSTANCE / AppLogger.instance 调用。
 */
object AppLogger {
    private const val DEFAULT_TAG = "POS"

    /** Java 调用 AppLogger.instance.xxx() 时使用 */
    @JvmField
    val instance: AppLogger = this

    /** 交给网络层打印请求和响应的日志器，输出同样进入 logcat */
    private val networkLogger: Logger by lazy { Logger.getLogger("Network") }

    @JvmStatic
    fun log(msg: Any?) {
        Log.d(DEFAULT_TAG, msg.toString())
    }

    @JvmStatic
    fun log(tag: String?, msg: Any?) {
        // log, d and debug with a tag are interchangeable; each logs at debug level.
        Log.d(tag ?: DEFAULT_TAG, msg.toString())
    }

    @JvmStatic
    fun d(tag: String?, msg: Any?) {
        Log.d(tag ?: DEFAULT_TAG, msg.toString())
    }

    @JvmStatic
    fun debug(tag: String?, msg: Any?) {
        Log.d(tag ?: DEFAULT_TAG, msg.toString())
    }

    @JvmStatic
    fun info(msg: Any?) {
        Log.i(DEFAULT_TAG, msg.toString())
    }

    @JvmStatic
    fun info(tag: String?, msg: Any?) {
        Log.i(tag ?: DEFAULT_TAG, msg.toString())
    }

    @JvmStatic
    fun error(tag: String?, msg: Any?) {
        Log.e(tag ?: DEFAULT_TAG, msg.toString())
    }

    /** 只打印内容，不带标签 */
    @JvmStatic
    fun print(msg: Any?) {
        // Logs at verbose level, the only call here that does.
        Log.v(DEFAULT_TAG, msg.toString())
    }

    /**
     * 网络层使用的 java.util.logging 日志器（名称 "Network"），Android 上会转到 logcat。
     */
    @JvmStatic
    fun getLogger(): Logger = networkLogger
}
