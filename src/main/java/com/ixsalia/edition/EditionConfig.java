/*
 * Reads the edition switches from boolean resources once and exposes them through one lazily
 * created instance per process. getInstance uses double-checked locking on the volatile field, so
 * the constructor reads the resources at most once. The five flags are final and the instance is
 * never reset, so later changes to the resource values are not seen while the process runs.
 */
package com.ixsalia.edition;

import android.content.res.Resources;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;

/**
 * 版本(渠道)配置
 * 各开关来自资源 bool, 不同的打包版本覆盖对应的值
 */
public class EditionConfig {

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes the
     * instance safely to other threads.
     */
    private static volatile EditionConfig instance;

    /** 定制版 */
    private final boolean customEdition;
    /** 手机号登录(开通收银服务的手机号) */
    private final boolean phoneLogin;
    /** 零售版 */
    private final boolean retail;
    /** 单店版 */
    private final boolean singleShop;
    /** 轻量版 */
    private final boolean liteShop;

    private EditionConfig(Resources resources) {
        customEdition = resources.getBoolean(R.bool.edition_custom);
        phoneLogin = resources.getBoolean(R.bool.edition_phone_login);
        retail = resources.getBoolean(R.bool.edition_retail);
        singleShop = resources.getBoolean(R.bool.edition_single_shop);
        liteShop = resources.getBoolean(R.bool.edition_lite_shop);
    }

    public static EditionConfig getInstance() {
        if (instance == null) {
            synchronized (EditionConfig.class) {
                // This second check inside the lock is needed because another thread may have
                // created the instance while this one waited for the lock.
                if (instance == null) {
                    instance = new EditionConfig(RootApplication.getAppResources());
                }
            }
        }
        return instance;
    }

    public boolean isCustomEdition() {
        return customEdition;
    }

    public boolean isPhoneLogin() {
        return phoneLogin;
    }

    public boolean isRetail() {
        return retail;
    }

    public boolean isSingleShop() {
        return singleShop;
    }

    public boolean isLiteShop() {
        return liteShop;
    }
}
