/*
 * Hands work to the Android main thread in two ways: runOnUiThread runs it inline when already
 * there, while populateCallBackToUI always queues it, even from the main thread.
 */
package com.ixsalia.print.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 把打印、网络等后台线程上的结果切回主线程。
 */
public final class UiThreadUtil {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadUtil() {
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

    /**
     * 回调结果交给界面：总是投递到主线程，在当前消息处理完之后执行。
     */
    public static void populateCallBackToUI(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }
}
