// Stands in for Getui's push SDK entry (com.igexin.sdk.PushManager), not served by any registry here.
// The Getui push service can't be had: initialize records the request in the device log and no
// push connection is made, so no pushes arrive.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Log.i(TAG, "push service not available, initialize ignored for " + context.getPackageName());
    }
}
