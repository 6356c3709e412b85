/*
 * Logs a caught throwable twice: once under this class's tag with the stack trace, and once
 * through DbLogger's shared logger.
 */
package com.ixsalia.db.util;

import android.util.Log;

/**
 * 记录数据层中被捕获的异常
 */
public final class ExceptionReporter {
    private ExceptionReporter() {
    }

    public static void report(Throwable throwable) {
        Log.e("ExceptionReporter", "caught", throwable);
        DbLogger.logger.logError(throwable);
    }
}
