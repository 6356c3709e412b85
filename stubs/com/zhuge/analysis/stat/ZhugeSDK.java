// Stands in for zhuge analysis (com.zhuge.analysis.stat.ZhugeSDK), not served by any registry here:
// tracked events go to the device log, nothing is sent.
package com.zhuge.analysis.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;

public class ZhugeSDK {
    private static final String TAG = "ZhugeSDK";
    private static final ZhugeSDK INSTANCE = new ZhugeSDK();

    private ZhugeSDK() {
    }

    public static ZhugeSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.d(TAG, "init " + context.getClass().getSimpleName());
    }

    public void track(Context context, String eventName, HashMap<String, ?> properties) {
        Log.d(TAG, "track " + eventName + " " + properties);
    }

    public void track(Context context, String eventName, JSONObject properties) {
        Log.d(TAG, "track " + eventName + " " + properties);
    }
}
