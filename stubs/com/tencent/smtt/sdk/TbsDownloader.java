// Stands in for Tencent X5's TbsDownloader (the X5 web-view SDK is not served here): there is no X5
// engine to fetch, so no download is ever needed or running, and none starts.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.Log;

public class TbsDownloader {
    private TbsDownloader() {
    }

    public static boolean needDownload(Context context, boolean isQuery) {
        return false;
    }

    public static boolean isDownloading() {
        return false;
    }

    public static void startDownload(Context context) {
        Log.i(QbSdk.TAG, "no X5 engine can be downloaded, the system WebView stays in use");
    }
}
