/*
 * Records exceptions either as a tracked "Exception" event, written through TrackManager, or as a
 * logcat warning only.
 */
package com.ixsalia.track.util;

import android.util.Log;

import com.ixsalia.track.TrackManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异常记录：trackException 写入埋点日志，logException 只输出到 logcat。
 */
public class DebugUtil {
    private static final String TAG = "DebugUtil";

    private DebugUtil() {
    }

    /**
     * 记为 "Exception" 埋点事件，带异常类型、信息和堆栈。
     */
    public static void trackException(Throwable ex) {
        // Logged at error level first, so the exception shows in logcat even if building the event
        // fails.
        Log.e(TAG, "tracked exception", ex);
        try {
            JSONObject param = new JSONObject();
            param.put("type", ex.getClass().getName());
            // String.valueOf turns a null message into the text null.
            param.put("message", String.valueOf(ex.getMessage()));
            param.put("stack", Log.getStackTraceString(ex));
            TrackManager.INSTANCE.track("Exception", param);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * 可预期、已处理的异常，只打印。
     */
    public static void logException(Throwable ex) {
        Log.w(TAG, ex);
    }
}
