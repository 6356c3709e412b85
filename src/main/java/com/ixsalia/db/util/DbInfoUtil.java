/*
 * Builds a JSON text describing where synced data came from: the platform, the device id, the app
 * version, the shop and user from preferences, and the current time in milliseconds.
 */
package com.ixsalia.db.util;

import com.ixsalia.db.DbApplication;
import com.ixsalia.db.sync.DeviceIdHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步数据附带的来源信息
 */
public final class DbInfoUtil {
    private DbInfoUtil() {
    }

    /**
     * {"platform": "android", "device_id", "version", "shop_id", "user_id", "time"}
     */
    public static String getExtraInfo() {
        JSONObject json = new JSONObject();
        // If a put throws, the error is reported and the object built so far is still returned, so
        // that key and every key after it are missing.
        try {
            json.put("platform", "android");
            json.put("device_id", DeviceIdHelper.getDeviceId());
            json.put("version", DbApplication.getIxsaliaPreferenceManager().getVersion());
            json.put("shop_id", DbApplication.getIxsaliaPreferenceManager().getShopId());
            json.put("user_id", DbApplication.getIxsaliaPreferenceManager().getUserId());
            json.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            ExceptionReporter.report(e);
        }
        return json.toString();
    }
}
