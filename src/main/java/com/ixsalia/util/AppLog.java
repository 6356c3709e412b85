/*
 * Static logging shortcuts. Most methods forward to AppLogger. error writes straight to Android's
 * Log.e. logInfo is an alias for log, and logDebug for print.
 */
package com.ixsalia.util;

import com.ixsalia.util.log.AppLogger;

/**
 * 调试日志的简写入口，内容交给 AppLogger 输出。
 */
public class AppLog {

    private AppLog() {
    }

    public static void log(Object msg) {
        // String.valueOf turns null into the text "null", and the tag is "AppLog".
        log("AppLog", String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        AppLogger.log(tag, msg);
    }

    public static void print(String msg) {
        AppLogger.print(msg);
    }

    /** 调试日志 */
    public static void debug(String tag, String msg) {
        AppLogger.debug(tag, msg);
    }

    /** 错误日志 */
    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /** 同 log */
    public static void logInfo(String tag, String msg) {
        log(tag, msg);
    }

    /** 调试信息 */
    public static void logDebug(Object msg) {
        print(String.valueOf(msg));
    }
}
