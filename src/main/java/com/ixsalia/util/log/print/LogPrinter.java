/*
 * Debug output, such as executed SQL, passed with its tag unchanged to AppLogger.debug.
 */
package com.ixsalia.util.log.print;

import com.ixsalia.util.log.AppLogger;

/**
 * 调试输出，例如打印执行的 SQL。
 */
public class LogPrinter {

    private LogPrinter() {
    }

    public static void debug(String tag, String msg) {
        AppLogger.debug(tag, msg);
    }
}
