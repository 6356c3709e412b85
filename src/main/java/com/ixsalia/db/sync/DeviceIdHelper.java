package com.ixsalia.db.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixsalia.db.DbApplication;

import java.util.UUID;

/**
 * 设备标识：优先用系统的 ANDROID_ID，取不到时生成一个并保存，之后一直使用同一个值
 */
public final class DeviceIdHelper {
    private static volatile String deviceId;

    private DeviceIdHelper() {
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        synchronized (DeviceIdHelper.class) {
            if (deviceId == null) {
                Context context = DbApplication.getAppContext();
                SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
                String id = preferences.getString("device_id", "");
                if (TextUtils.isEmpty(id)) {
                    id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (TextUtils.isEmpty(id)) {
                        id = UUID.randomUUID().toString().replace("-", "");
                    }
                    preferences.edit().putString("device_id", id).apply();
                }
                deviceId = id;
            }
        }
        return deviceId;
    }
}
