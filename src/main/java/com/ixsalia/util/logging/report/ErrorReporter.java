/*
 * Reports a caught throwable by passing it unchanged to DebugUtil.trackException.
 */
package com.ixsalia.util.logging.report;

import com.ixsalia.track.util.DebugUtil;

/**
 * 上报捕获到的异常：写入埋点日志（随操作日志一起上传），同时输出到 logcat。
 */
public class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(Throwable e) {
        DebugUtil.trackException(e);
    }
}
