/*
 * Checks device features and intent handlers through PackageManager. It also shows a toast through
 * the ToastUtil in com.ixsalia.util.common.
 */
package com.ixsalia.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.StringRes;

import com.ixsalia.basic.RootApplication;

/**
 * 拍照等设备能力的检查。
 */
public class DeviceUtil {

    private DeviceUtil() {
    }

    /** 设备带摄像头（前置或后置） */
    public static boolean hasCamera() {
        // Reads the package manager from the application instance, so no Context argument is
        // needed.
        PackageManager pm = RootApplication.getInstance().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** 有应用能处理这个 intent */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity can pick for an implicit intent.
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static void showToast(@StringRes int textId) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(textId);
    }
}
