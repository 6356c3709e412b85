/*
 * Stores the patch number downloaded for the installed app, together with that app's version name,
 * in private shared preferences. getPatchNo compares the stored version name with the current one.
 * After an app update it therefore reports "0" until setPatchNo records a patch for the new
 * version.
 */
package com.ixsalia.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixsalia.basic.RootApplication;

/**
 * 增量补丁版本
 * 记录当前安装版本已下载的补丁号, 换了安装版本后补丁号归零
 */
public class PatchVersion {

    private static final String PREFS = "patch_version";
    private static final String KEY_PATCH_NO = "patch_no";
    private static final String KEY_APP_VERSION = "app_version";

    /**
     * 当前安装版本的补丁号, 没有补丁时为 "0"
     */
    public static String getPatchNo() {
        Context context = RootApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example: stored version "2.1" with patch "3" and installed "2.2" differ, so "0" is
        // returned and the stored patch is left as it is.
        if (!getAppVersion(context).equals(preferences.getString(KEY_APP_VERSION, ""))) {
            return "0";
        }
        return preferences.getString(KEY_PATCH_NO, "0");
    }

    /**
     * 补丁下载完成后记录补丁号
     */
    public static void setPatchNo(String patchNo) {
        Context context = RootApplication.getInstance();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_APP_VERSION, getAppVersion(context))
                .putString(KEY_PATCH_NO, patchNo)
                .apply();
    }

    /**
     * Missing package info and a null version name both give "".
     */
    private static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
