package com.ixsalia.db.base;

import android.os.StrictMode;

/**
 * 打开安装包之前的准备: 允许把 file:// 地址交给系统的安装程序 (Android 7 起默认不允许)
 */
public final class InstallPreparer {

    private InstallPreparer() {
    }

    public static void prepare() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
