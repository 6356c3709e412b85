/*
 * Below Android 13, opening the system image picker depends on READ_EXTERNAL_STORAGE; from Android
 * 13 on, the picker opens directly. One request code serves both the permission request and the
 * picker result.
 */
package com.ixsalia.print.selflabel.editor.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 从相册选图片：有读存储的权限时（Android 13 起不需要）打开图片选择，结果按 requestCode 回到页面的
 * onActivityResult；没有时先申请权限，用户允许后再点一次即可。
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static void requestPermission(int requestCode, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The same requestCode reaches onRequestPermissionsResult, and the picker is not
            // opened in this call.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
    }
}
