/*
 * A singleton that answers questions about the device setup. Its one check asks the package
 * manager which home screen is the default.
 */
package com.ixsalia.config;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ixsalia.basic.RootApplication;

/**
 * 与本机系统设置有关的运行方式。
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * 本应用被设为默认桌面（收银机开机直接进入收银）。
     */
    public boolean isLauncherMode() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = RootApplication.getInstance().getPackageManager();
        // With MATCH_DEFAULT_ONLY the result is the default home activity. When no default is set,
        // it is not this package, so the method returns false.
        ResolveInfo info = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && RootApplication.getInstance().getPackageName().equals(info.activityInfo.packageName);
    }
}
