package com.ixsalia.db.prefs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixsalia.db.constants.DbConstants;
import com.ixsalia.db.preference.ShopPreferenceManager;

/**
 * 应用的偏好设置：登录信息、记住的手机号、登录界面提示、升级信息、店铺设置等。
 */
public class IxsaliaPreferenceManager extends ShopPreferenceManager {

    public IxsaliaPreferenceManager(Context context) {
        super(context);
    }

    // region 登录信息

    /**
     * 请求中携带的店铺 ID
     */
    public String getActiveShopId() {
        return getShopId();
    }

    public void setUserId(String userId) {
        settings.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserPhone() {
        return settings.getString(KEY_USER_PHONE, "");
    }

    public void setUserPhone(String phone) {
        settings.edit().putString(KEY_USER_PHONE, phone).apply();
    }

    public String getUserPassword() {
        return settings.getString(KEY_USER_PASSWORD, "");
    }

    public void setUserPassword(String password) {
        settings.edit().putString(KEY_USER_PASSWORD, password).apply();
    }

    /**
     * 登录时输入的明文密码，仅在本次登录过程中使用
     */
    public void setUserPasswordCache(String password) {
        settings.edit().putString("user_password_cache", password).apply();
    }

    /**
     * 登录成功后的当前店铺
     */
    public void setServerShopId(String shopId) {
        settings.edit().putString(KEY_SHOP_ID, shopId).apply();
    }

    /**
     * 保存一份店铺 ID，清除当前登录后用来恢复（登录界面传入的是店铺 ID）
     */
    public void setServerUserId(String shopId) {
        settings.edit().putString(KEY_LAST_SHOP_ID, shopId).apply();
    }

    /**
     * 保存一份用户 ID，清除当前登录后用来恢复（登录界面传入的是用户 ID）
     */
    public void setServerShopIdRaw(String userId) {
        settings.edit().putString(KEY_LAST_USER_ID, userId).apply();
    }

    public void setLocalPhone(String phone) {
        settings.edit().putString(KEY_LAST_USER_PHONE, phone).apply();
    }

    public void setLocalPassword(String password) {
        settings.edit().putString(KEY_LAST_USER_PASSWORD, password).apply();
    }

    /**
     * 上次登录的店铺，从未登录时为 "-1"
     */
    public String getLastShopId() {
        return settings.getString(KEY_LAST_SHOP_ID, "-1");
    }

    public String getLastUserId() {
        return settings.getString(KEY_LAST_USER_ID, "-1");
    }

    public String getLastUserPhone() {
        return settings.getString(KEY_LAST_USER_PHONE, "");
    }

    public String getLastUserPassword() {
        return settings.getString(KEY_LAST_USER_PASSWORD, "");
    }

    /**
     * 上次登录的手机号，登录界面用来预填
     */
    public String getLastPhone() {
        return getLastUserPhone();
    }

    /**
     * 当前或最近一次登录的账号
     */
    public String getLoginAccount() {
        String phone = getUserPhone();
        return phone.isEmpty() ? getLastUserPhone() : phone;
    }

    /**
     * 登录界面记住的手机号，逗号分隔，最近的在前
     */
    public String getPhoneHistory() {
        return settings.getString("phone_history", "");
    }

    public void setPhoneHistory(String phones) {
        settings.edit().putString("phone_history", phones).apply();
    }

    /**
     * 是否处于登录状态：登录成功后为 true，回到登录界面后为 false
     */
    public void setLoginFlag(boolean loggedIn) {
        settings.edit().putBoolean("login_flag", loggedIn).apply();
    }

    public void setLoggedIn(boolean loggedIn) {
        setLoginFlag(loggedIn);
    }

    public boolean isLoginRequired() {
        return !settings.getBoolean("login_flag", false);
    }

    public void setNeedRelogin(boolean needRelogin) {
        putBoolean("need_relogin", needRelogin);
    }

    public void setLoginTime(long time) {
        putLong("login_time", time);
    }

    public long getLastLoginTime() {
        return getLong("login_time", System.currentTimeMillis());
    }

    public String getToken() {
        return getString("token", "");
    }

    public void setToken(String token) {
        putString("token", token);
    }

    /**
     * 店铺到期时间（毫秒），未知时为 0
     */
    public long getExpireTime() {
        return getLong("expire_time", 0L);
    }

    public void setExpireTime(long expireTime) {
        putLong("expire_time", expireTime);
    }

    /**
     * 当前用户的类型，店长为空串
     */
    public String getUserType() {
        return DbConstants.userType;
    }

    // endregion

    // region 登录界面

    public boolean shouldShowShake() {
        return getBoolean("show_shake", true);
    }

    public void setShakeAnimShown(boolean showAgain) {
        putBoolean("show_shake", showAgain);
    }

    public boolean shouldShowPasswordHint() {
        return getBoolean("show_password_hint", true);
    }

    public void setPasswordHintShown(boolean showAgain) {
        putBoolean("show_password_hint", showAgain);
    }

    /**
     * 网络线路序号，0 为主线路
     */
    public int getNetworkChannel() {
        return getInt("network_channel", 0);
    }

    public void setNetworkChannel(int channel) {
        putInt("network_channel", channel);
    }

    public String getLanguage() {
        return getString("language", "zh");
    }

    public void setLanguage(String language) {
        putString("language", language);
    }

    /**
     * 屏幕方向：2 竖屏，其它为横屏
     */
    public int getScreenOrientation() {
        return getInt("screen_orientation", 0);
    }

    /**
     * 已安装的版本名
     */
    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void setStartupTime(long time) {
        putLong("startup_time", time);
    }

    public long getStartupTime() {
        return getLong("startup_time", 0L);
    }

    public void setAppStartupBeginTime(long time) {
        putLong("app_startup_begin", time);
    }

    public long getAppStartupBeginTime() {
        return getLong("app_startup_begin", 0L);
    }

    public void setAppStartupEndTime(long time) {
        putLong("app_startup_end", time);
    }

    public long getAppStartupEndTime() {
        return getLong("app_startup_end", 0L);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        putBoolean("first_launch", firstLaunch);
    }

    // endregion

    // region 数据与同步

    /**
     * 从 OSS 下载失败后置为 true：之后登录改从下载服务器下载数据
     */
    public void setForceReload(boolean forceReload) {
        putBoolean("force_reload", forceReload);
    }

    /**
     * 是否禁止从 OSS 下载数据（setForceReload 记下的值）
     */
    public boolean isSyncDisabled() {
        return getBoolean("force_reload", false);
    }

    /**
     * 默认会员等级写入后即视为默认数据已初始化
     */
    public boolean isDataInitialized() {
        return getLong("default_member_rank_id", 0L) > 0;
    }

    public boolean getInitStatus() {
        return isDataInitialized();
    }

    public void setDefaultMemberRankId(long rankId) {
        putLong("default_member_rank_id", rankId);
    }

    public boolean isMemberUpgradeNeeded() {
        return getBoolean("member_upgrade_needed", false);
    }

    public boolean isAutoBackupEnabled() {
        return getBoolean("auto_backup_enabled", false);
    }

    public int getAutoBackupIntervalHours() {
        return getInt("auto_backup_interval_hours", 24);
    }

    public String getReportSetting() {
        return getString("report_setting", "");
    }

    public long getLastReportUploadTime() {
        return getLong("last_report_upload_time", 0L);
    }

    public void setLastReportUploadTime(long time) {
        putLong("last_report_upload_time", time);
    }

    // endregion

    // region 店铺设置

    public boolean isMemberEnabled() {
        return getBoolean("member_enabled", true);
    }

    public boolean isVipEnabled() {
        return getBoolean("vip_enabled", true);
    }

    public boolean isMultiPromotion() {
        return getBoolean("multi_promotion", false);
    }

    public boolean isSettlementPrintEnabled() {
        return getBoolean("settlement_print_enabled", true);
    }

    /**
     * 默认支付方式
     */
    public int getPayMode() {
        return getInt("pay_mode", 0);
    }

    public String getCurrencySymbol() {
        return getString("currency_symbol", "¥");
    }

    /**
     * 商品唯一性校验方式：1 条码加名称，2 条码
     */
    public String getActivationModel() {
        return getString("activation_model", "1");
    }

    public String getGlobalSetting() {
        return getString("global_setting", "");
    }

    public void setMeituanEnabled(boolean enabled) {
        putBoolean("meituan_enabled", enabled);
    }

    public void setDianpingEnabled(boolean enabled) {
        putBoolean("dianping_enabled", enabled);
    }

    public void setCanChangeCdn(boolean canChange) {
        putBoolean("can_change_cdn", canChange);
    }

    public boolean isCloudDesktop() {
        return getBoolean("cloud_desktop", false);
    }

    public void setOpenLog(boolean openLog) {
        putBoolean("open_log", openLog);
    }

    public void setMinNumberZero(boolean zero) {
        putBoolean("min_number_zero", zero);
    }

    public void setMinNumber(long minNumber) {
        putLong("min_number", minNumber);
    }

    public void setNetworkDelayConfig(String config) {
        putString("network_delay_config", config);
    }

    public boolean hasChannelProductId() {
        return preferences.contains("channel_product_id");
    }

    public long getChannelProductId(long defValue) {
        return getLong("channel_product_id", defValue);
    }

    // endregion

    // region 店铺会员服务

    public long getShopVipExpireTime() {
        return getLong("shop_vip_expire_time", 0L);
    }

    public void setShopVipExpireTime(long time) {
        putLong("shop_vip_expire_time", time);
    }

    public void setServerTimestamp(long timestamp) {
        putLong("server_timestamp", timestamp);
    }

    public void setServerTime(long serverTime) {
        putLong("server_time", serverTime);
    }

    public int getMinDelay() {
        return getInt("min_delay", 1);
    }

    public void setMinDelay(int seconds) {
        putInt("min_delay", seconds);
    }

    public int getMaxDelay() {
        return getInt("max_delay", 10);
    }

    public void setMaxDelay(int seconds) {
        putInt("max_delay", seconds);
    }

    public boolean isExpiryReminderEnabled() {
        return getBoolean("expiry_reminder_enabled", true);
    }

    public long getExpiryReminderStartTime() {
        return getLong("expiry_reminder_start", 0L);
    }

    public void setExpiryReminderStartTime(long time) {
        putLong("expiry_reminder_start", time);
    }

    public long getNextExpiryReminderTime() {
        return getLong("expiry_reminder_next", 0L);
    }

    public void setNextExpiryReminderTime(long time) {
        putLong("expiry_reminder_next", time);
    }

    /**
     * 距到期多少天时提醒，JSON 数组
     */
    public String getExpiryReminderDays() {
        return getString("expiry_reminder_days", "");
    }

    // endregion

    // region 升级

    public void setUpgradeAvailable(boolean available) {
        putBoolean("upgrade_available", available);
    }

    public void setApkInstallPending(boolean pending) {
        putBoolean("apk_install_pending", pending);
    }

    public String getSystemUpdateInfo() {
        return getString("system_update_info", "");
    }

    public void setSystemUpdateInfo(String info) {
        putString("system_update_info", info);
    }

    /**
     * 记录已下载的系统升级包版本
     */
    public void createVersionInfo(int version) {
        putInt("ota_version", version);
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        putBoolean("need_upgrade", needUpgrade);
    }

    public void setMerchantType(int merchantType) {
        putInt("merchant_type", merchantType);
    }

    public void setUnpaid(boolean unpaid) {
        putBoolean("unpaid", unpaid);
    }

    public void setUpgradeTime(String time) {
        putString("upgrade_time", time);
    }

    public void setUpgradeUrl(String url) {
        putString("upgrade_url", url);
    }

    public void setUpgradeTips(String tips) {
        putString("upgrade_tips", tips);
    }

    public boolean isUpgradeTemplate() {
        return getBoolean("upgrade_template", false);
    }

    // endregion

    // region 网页内核

    public void setCoreInitialized(boolean initialized) {
        putBoolean("x5_core_initialized", initialized);
    }

    public void setViewInitialized(boolean initialized) {
        putBoolean("x5_view_initialized", initialized);
    }

    public boolean getLoadX5() {
        return getBoolean("x5_core_initialized", false);
    }

    public boolean getLoadX5Success() {
        return getBoolean("x5_view_initialized", false);
    }

    public boolean isX5Ready() {
        return getLoadX5() && getLoadX5Success();
    }

    public boolean isX5Unsupported() {
        return getBoolean("x5_unsupported", false);
    }

    public boolean isTimeIntervalDebug() {
        return getBoolean("time_interval_debug", false);
    }

    // endregion
}
