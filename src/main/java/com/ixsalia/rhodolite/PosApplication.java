/*
 * Application class for the POS: after the base onCreate it sets up networking, Retrofit and the
 * upload tracker in that order, and supplies fixed version information through createVersionInfo.
 */
package com.ixsalia.rhodolite;

import androidx.annotation.NonNull;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;

/**
 * 收银台应用（零售、服装版）
 */
public class PosApplication extends RootApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // 接口请求的线路和请求头、Retrofit 接口、消息服务的地址
        initNetwork();
        initRetrofit();
        initUploadTracker();
    }

    @NonNull
    @Override
    protected LQKVersion.VersionInfo createVersionInfo() {
        // 版本类型 5，官方渠道，非定制版；无网络时允许本地登录，支持结账后打印标签，显示引导页
        return new LQKVersion.VersionInfo(5, 0, "official", false, true, true, false);
    }
}
