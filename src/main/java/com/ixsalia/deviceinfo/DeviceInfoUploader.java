/*
 * Collects shop, user, device, screen and app-version details into one JSON object and posts it
 * through ShopSyncHelper to api/device/upload under the network base URL. upload blocks on the
 * network, hence @WorkerThread. Any exception is tracked and turned into false, so callers only
 * get a yes or no.
 */
package com.ixsalia.deviceinfo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.WorkerThread;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.util.device.DeviceUtil;
import com.ixsalia.util.network.response.NetworkResponse2;

import org.json.JSONObject;

/**
 * 登录后上报收银机的设备信息(型号、系统版本、屏幕、应用版本)
 */
public class DeviceInfoUploader {

    /**
     * 上报接口, 数据为 JSON, 返回 {result, msg_no, message, data}
     */
    static String getUploadUrl() {
        // The path is appended directly, so the base URL must end with a slash.
        return AppPaths.instance.getNetworkBaseUrl() + "api/device/upload";
    }

    /**
     * 上报设备信息
     *
     * @return 服务器是否接受
     */
    @WorkerThread
    public boolean upload(Activity activity) {
        try {
            JSONObject json = new JSONObject();
            json.put("shop_id", RootApplication.getDbHelper().getShopId());
            json.put("user_name", RootApplication.getDbHelper().getUserName());
            // The activity supplies the context-bound values: the device id, the display metrics
            // and the package info.
            json.put("device_id", DeviceUtil.INSTANCE.getDeviceId(activity));
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("sdk_int", Build.VERSION.SDK_INT);

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            json.put("screen_width", metrics.widthPixels);
            // The sizes come from the current display metrics, so width and height can swap with
            // orientation.
            json.put("screen_height", metrics.heightPixels);
            json.put("screen_density", metrics.densityDpi);

            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // JSONObject.put with a null value removes the key, so a missing versionName leaves
            // app_version_name out.
            json.put("app_version_name", packageInfo.versionName);
            json.put("app_version_code", packageInfo.versionCode);

            NetworkResponse2<String> response = ShopSyncHelper.requestNetworkData(json.toString(), getUploadUrl());
            return response.getResponse().isSuccess();
        } catch (Exception e) {
            // Failures, including a missing package or a JSON error, are tracked and reported as
            // false rather than thrown.
            TrackLogger.INSTANCE.trackException(e);
            return false;
        }
    }
}
