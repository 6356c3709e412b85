// Stands in for Tencent X5's QbSdk (the X5 web-view SDK is not served here): the X5 engine is never
// available, so environment init reports at once that the core is done and the X5 view failed,
// which leaves the app on the system WebView.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class QbSdk {
    static final String TAG = "QbSdk";

    private static final Map<String, Object> settings = new HashMap<>();
    private static boolean downloadWithoutWifi;
    private static boolean autoCreateX5Webview = true;
    private static TbsListener tbsListener;

    private QbSdk() {
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    /** Forgets what an earlier init set up. */
    public static void reset(Context context) {
        settings.clear();
        tbsListener = null;
    }

    public static void initTbsSettings(Map<String, Object> map) {
        settings.putAll(map);
    }

    public static void setDownloadWithoutWifi(boolean allowed) {
        downloadWithoutWifi = allowed;
    }

    public static void disableAutoCreateX5Webview() {
        autoCreateX5Webview = false;
    }

    public static void setTbsListener(TbsListener listener) {
        tbsListener = listener;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        Log.i(TAG, "X5 engine not available (settings " + settings + ", download without wifi "
                + downloadWithoutWifi + ", auto create " + autoCreateX5Webview + "), using the system WebView");
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
