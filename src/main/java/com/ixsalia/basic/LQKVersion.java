/*
 * Answers which edition and build of the app is running. Per-package settings come from the
 * VersionInfo that RootApplication supplies, read through info(), which throws until that object
 * exists. The version name and code come from the installed package, and the remaining flags read
 * boolean or string resources. Many methods are aliases that reduce to whether the version type
 * equals TYPE_CLOTHES, so changing that one test changes the retail, franchise, industry and
 * list-refresh behaviour together.
 */
package com.ixsalia.basic;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

/**
 * 版本信息。版本类型、品牌、渠道等由具体的 Application 在 createVersionInfo() 中给出，
 * 版本号和版本名取自安装包。
 */
public class LQKVersion {

    /** 服装版的版本类型 */
    public static final int TYPE_CLOTHES = 5;

    /**
     * 一个安装包的版本配置。
     */
    public static class VersionInfo {
        /** 版本类型，5 为服装版 */
        public final int versionType;
        /** 品牌编号 */
        public final int brand;
        /** 发行渠道，也用作下载通知的渠道 id */
        @NonNull
        public final String channelId;
        /** 定制版 */
        public final boolean customVersion;
        /** 没有网络时也允许登录 */
        public final boolean offlineAllowed;
        /** 支持结账后打印商品标签 */
        public final boolean tagPrintSupported;
        /** 不显示引导页 */
        public final boolean introDisabled;

        /**
         * Sets every field directly; all fields are final, so an instance never changes after it
         * is built.
         */
        public VersionInfo(int versionType, int brand, @NonNull String channelId, boolean customVersion,
                           boolean offlineAllowed, boolean tagPrintSupported, boolean introDisabled) {
            this.versionType = versionType;
            this.brand = brand;
            this.channelId = channelId;
            this.customVersion = customVersion;
            this.offlineAllowed = offlineAllowed;
            this.tagPrintSupported = tagPrintSupported;
            this.introDisabled = introDisabled;
        }
    }

    private LQKVersion() {
    }

    /**
     * Application.onCreate 之前调用会抛出 IllegalStateException。
     */
    private static VersionInfo info() {
        RootApplication application = RootApplication.getInstance();
        // A missing application instance and a missing VersionInfo are handled the same way, so
        // callers see one exception for both cases.
        VersionInfo info = application == null ? null : application.getVersionInfo();
        if (info == null) {
            throw new IllegalStateException("version info is read before RootApplication.onCreate");
        }
        return info;
    }

    public static int getVersionType() {
        return info().versionType;
    }

    public static boolean isClothesVersion() {
        // Only type 5 counts as the clothes edition; isRetail treats every other type as retail.
        return info().versionType == TYPE_CLOTHES;
    }

    /** 同 isClothesVersion */
    public static boolean isClothingVersion() {
        return isClothesVersion();
    }

    public static int getBrand() {
        return info().brand;
    }

    @NonNull
    public static String getChannelId() {
        return info().channelId;
    }

    public static boolean isCustomVersion() {
        return info().customVersion;
    }

    public static boolean isOfflineAllowed() {
        return info().offlineAllowed;
    }

    public static boolean isTagPrintSupported() {
        return info().tagPrintSupported;
    }

    public static boolean isIntroDisabled() {
        return info().introDisabled;
    }

    /**
     * 安装包的 versionName，读不到时为空字符串。
     */
    @NonNull
    public static String getVersionName() {
        PackageInfo packageInfo = packageInfo();
        // Falls back to an empty string when the package lookup fails or the package has no
        // version name, so callers never get null.
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    /**
     * 安装包的 versionCode，读不到时为 0。
     */
    public static int getVersionCode() {
        PackageInfo packageInfo = packageInfo();
        // Returns 0 when the package lookup fails.
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    /** 同 getVersionType()，服装版为 5 */
    public static int getEdition() {
        return getVersionType();
    }

    /** 行业类型，同 getVersionType()，服装为 5 */
    public static int getIndustryType() {
        return getVersionType();
    }

    /**
     * 编辑商品后重新加载整个商品列表：服装版一款商品有多个规格（多行），改一个会影响同款的各行
     */
    public static boolean isRefreshAllOnResult() {
        return isClothesVersion();
    }

    /** 零售版（非服装版） */
    public static boolean isRetail() {
        return !isClothesVersion();
    }

    /** 店铺类型可选加盟店（服装版） */
    public static boolean isFranchiseSupported() {
        return isClothesVersion();
    }

    /** 连锁版（资源 app_chain_version，发行版可覆盖） */
    public static boolean isChainVersion() {
        // These flags come from resources rather than from VersionInfo, so a build variant can
        // change them by overriding the resource value without any code change.
        return RootApplication.getAppResources().getBoolean(com.ixsalia.rhodolite.R.bool.app_chain_version);
    }

    /** 行业版（服装版） */
    public static boolean isIndustryVersion() {
        return isClothesVersion();
    }

    /** 会员充值可赠送商品（资源 app_gift_product_version，发行版可覆盖） */
    public static boolean isGiftProductEnabled() {
        return RootApplication.getAppResources().getBoolean(com.ixsalia.rhodolite.R.bool.app_gift_product_version);
    }

    /** 免费版（资源 app_free_version，发行版可覆盖） */
    public static boolean isFreeVersion() {
        return RootApplication.getAppResources().getBoolean(com.ixsalia.rhodolite.R.bool.app_free_version);
    }

    /** 精简版：设置里不显示标签、厨房打印和电子秤（资源 app_lite_version） */
    public static boolean isLiteVersion() {
        return RootApplication.getAppResources().getBoolean(com.ixsalia.rhodolite.R.bool.app_lite_version);
    }

    /** 发行环境："prod" 正式，"pre" 预发布（资源 app_environment） */
    @NonNull
    public static String getEnvironment() {
        return RootApplication.getAppResources().getString(com.ixsalia.rhodolite.R.string.app_environment);
    }

    private static PackageInfo packageInfo() {
        RootApplication application = RootApplication.getInstance();
        try {
            // Flag 0 asks only for the basic package info; a NameNotFoundException becomes null,
            // which the two version getters turn into their default values.
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
