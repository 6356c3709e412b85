/*
 * When this app itself is installed or replaced, deletes the downloaded APK, clears the
 * pending-install flag and resets ApkDownloader so that a later update can download again.
 */
package com.ixsalia.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.DeviceUtils;

import java.io.File;

/**
 * 监听应用安装/更新
 * 本应用安装或更新完成后, 删除已下载的安装包并清除待安装标记。
 * 登录页动态注册(PACKAGE_ADDED/REMOVED/REPLACED), 清单中注册 MY_PACKAGE_REPLACED。
 */
public class AppInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // MY_PACKAGE_REPLACED is delivered only for this app, so it needs no package check.
        boolean self = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!self) {
            Uri data = intent.getData();
            // For the general package broadcasts, the data URI's scheme-specific part is the
            // package name; PACKAGE_REMOVED never counts.
            self = data != null && context.getPackageName().equals(data.getSchemeSpecificPart())
                    && (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action));
        }
        if (self) {
            File apk = new File(DeviceUtils.getApkDownloadPath());
            if (apk.exists()) {
                apk.delete();
            }
            RootApplication.getDbHelper().setApkInstallPending(false);
            ApkDownloader.reset();
        }
    }
}
