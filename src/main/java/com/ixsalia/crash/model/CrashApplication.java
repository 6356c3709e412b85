package com.ixsalia.crash.model;

import android.app.Activity;

import com.ixsalia.pos.PosDownloaderAfterLogin;

/**
 * 崩溃恢复与离线登录使用的主界面配置
 */
public class CrashApplication {

    /**
     * 登录后(或崩溃重启后)进入的主界面
     * PosActivity 加入构建后改为 PosActivity.class
     */
    public static Class<? extends Activity> mainActivityClass = PosDownloaderAfterLogin.class;
}
