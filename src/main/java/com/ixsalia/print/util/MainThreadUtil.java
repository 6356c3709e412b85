/*
 * Runs a task on the Android main thread, immediately when the caller is already there and
 * otherwise by posting it to the main looper's queue.
 */
package com.ixsalia.print.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行界面更新。
 */
public final class MainThreadUtil {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private MainThreadUtil() {
    }

    /**
     * 在主线程执行；已在主线程时直接执行。
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
