/*
 * Sends data-layer messages to Logcat under one tag. logError adds the caller's tag as a prefix.
 * Logger, shared through the @JvmField logger for Java callers, logs throwables and titled
 * messages.
 */
package com.ixsalia.db.util

import android.util.Log

/**
 * 数据层日志
 */
object DbLogger {
    private const val TAG = "DbLogger"

    @JvmField
    val logger = Logger()

    fun logError(tag: String, message: String) {
        Log.e(TAG, "$tag: $message")
    }

    class Logger {
        fun logError(throwable: Throwable) {
            // Uses toString when the throwable has no message, so the log line is never empty.
            Log.e(TAG, throwable.message ?: throwable.toString(), throwable)
        }

        fun logMessage(title: String, message: String?) {
            Log.i(TAG, "$title: ${message ?: ""}")
        }
    }
}
