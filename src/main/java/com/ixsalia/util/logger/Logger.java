/*
 * Tagged logger that sends each message with its fixed tag to AppLogger, using AppLogger.d for log
 * and AppLogger.debug for debug.
 */
package com.ixsalia.util.logger;

import com.ixsalia.util.log.AppLogger;

/**
 * 带标签（通常是类名）的调试日志，输出到 logcat。
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void log(Object msg) {
        AppLogger.d(tag, msg);
    }

    public void debug(Object msg) {
        AppLogger.debug(tag, msg);
    }
}
