/*
 * Drops repeated taps using one static timestamp shared by every caller in the process.
 * elapsedRealtime keeps counting during sleep and is not changed by wall-clock edits.
 */
package com.ixsalia.util;

import android.os.SystemClock;

/**
 * 防止连续点击。
 */
public class FastClickUtil {
    private static long lastClickTime;

    private FastClickUtil() {
    }

    /**
     * 距上一次记下的点击不到 interval 毫秒时为 true（这次点击不记下），否则记下这次点击并返回 false。
     */
    public static synchronized boolean isFastClick(long interval) {
        long now = SystemClock.elapsedRealtime();
        // Zero means no tap has been recorded yet, so the first call always passes. A rejected tap
        // does not reset the time, so steady tapping lets one tap through per interval.
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
