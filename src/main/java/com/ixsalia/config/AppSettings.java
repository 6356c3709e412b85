package com.ixsalia.config;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;

/**
 * 应用级开关：发行渠道、引导页和各项功能是否开启。
 * 发行版差异写在资源里（values/ui_values.xml 的 app_* 项，各发行版可覆盖），
 * 与本机状态有关的项从本机记录读取。
 */
public class AppSettings {
    private static volatile AppSettings instance;

    private final Resources resources;

    private AppSettings(Resources resources) {
        this.resources = resources;
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings(RootApplication.getAppResources());
                }
            }
        }
        return instance;
    }

    /** 发行渠道编号，检查升级时上报 */
    @NonNull
    public String getChannelId() {
        return resources.getString(R.string.app_channel_id);
    }

    /**
     * 本机登录过店铺后不再显示引导页（上次登录的店铺为 "-1" 表示从未登录）。
     */
    public boolean isIntroFinished() {
        return !"-1".equals(RootApplication.getDbHelper().getLastShopId());
    }

    /** 引导页只显示移动端下载页 */
    public boolean isMobileIntro() {
        return resources.getBoolean(R.bool.app_mobile_intro);
    }

    /** 单据上优先显示小票号 */
    public boolean isBillNumberFirst() {
        return resources.getBoolean(R.bool.app_bill_number_first);
    }

    /** 向云端上传报表等数据 */
    public boolean isSyncEnabled() {
        return resources.getBoolean(R.bool.app_sync_enabled);
    }

    /** 单机版：不依赖云端账号 */
    public boolean isLocalMode() {
        return resources.getBoolean(R.bool.app_local_mode);
    }

    /** 刷新账户状态前先初始化钱包 */
    public boolean isWalletInitEnabled() {
        return resources.getBoolean(R.bool.app_wallet_init_enabled);
    }

    /** 非会员店铺上传数据前随机延迟 */
    public boolean isDelayEnabled() {
        return resources.getBoolean(R.bool.app_delay_enabled);
    }

    /** 设置入口的文字 */
    @NonNull
    public String getSettingText() {
        return resources.getString(R.string.app_setting_text);
    }

    /** 显示设置入口 */
    public boolean isSettingEnabled() {
        return resources.getBoolean(R.bool.app_setting_enabled);
    }

    /** 显示可选功能 */
    public boolean isOptionEnabled() {
        return resources.getBoolean(R.bool.app_option_enabled);
    }
}
