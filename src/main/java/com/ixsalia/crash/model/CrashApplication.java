package com.ixsalia.crash.model;

import android.app.Activity;

import com.ixsalia.main.PosActivity;

/**
 * 崩溃恢复与离线登录使用的主界面配置
 */
public class CrashApplication {

    /**
     * 登录后(或崩溃重启后)进入的主界面
     */
    public static Class<? extends Activity> mainActivityClass = PosActivity.class;
}
