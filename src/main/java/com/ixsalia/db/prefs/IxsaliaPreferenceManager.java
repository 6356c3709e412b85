/*
 * The settings facade used across the app. It inherits the login getters and the
 * settings/preferences file pair, and adds many typed accessors grouped by feature. Login identity
 * (current and last shop, user, phone, password, phone history, login flag) is written straight to
 * the settings file; everything else goes through the inherited helpers into the preferences file.
 * Some values are derived: calibrated time from server time plus receipt time, latency help from a
 * stored JSON config, the imprest amount from double bits. Some defaults come from
 * LQKConfiguration or DbConstants rather than from stored values.
 */
package com.ixsalia.db.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.constants.DbConstants;
import com.ixsalia.db.preference.ShopPreferenceManager;
import com.ixsalia.db.sync.DeviceIdHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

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
        // Same value as getShopId, read from settings, so it is "-1" when no shop is stored.
        return getShopId();
    }

    public void setUserId(String userId) {
        // Writes the settings file directly, unlike the put helpers, which target preferences.
        settings.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserPhone() {
        // The same key that getLoginPhone in the parent reads. It is empty when unset.
        return settings.getString(KEY_USER_PHONE, "");
    }

    public void setUserPhone(String phone) {
        settings.edit().putString(KEY_USER_PHONE, phone).apply();
    }

    public String getUserPassword() {
        // Same key as getPassword in the parent.
        return settings.getString(KEY_USER_PASSWORD, "");
    }

    public void setUserPassword(String password) {
        settings.edit().putString(KEY_USER_PASSWORD, password).apply();
    }

    /** 只留在内存中，不写入设置文件 */
    private static String userPasswordCache;

    /**
     * 登录时输入的明文密码，仅在本次登录过程中使用
     */
    public void setUserPasswordCache(String password) {
        // The field is static, so every instance sees the same value, and it is lost when the
        // process ends.
        userPasswordCache = password;
    }

    /**
     * 登录成功后的当前店铺
     */
    public void setServerShopId(String shopId) {
        // Sets the shop key that getShopId and getActiveShopId read.
        settings.edit().putString(KEY_SHOP_ID, shopId).apply();
    }

    /**
     * 保存一份店铺 ID，清除当前登录后用来恢复（登录界面传入的是店铺 ID）
     */
    public void setServerUserId(String shopId) {
        // Writes last_shop_id, which getLastShopId returns.
        settings.edit().putString(KEY_LAST_SHOP_ID, shopId).apply();
    }

    /**
     * 保存一份用户 ID，清除当前登录后用来恢复（登录界面传入的是用户 ID）
     */
    public void setServerShopIdRaw(String userId) {
        // Writes last_user_id, which getLastUserId returns.
        settings.edit().putString(KEY_LAST_USER_ID, userId).apply();
    }

    public void setLocalPhone(String phone) {
        // last_user_phone also backs getLoginUserId, getLastPhone and the fallback in
        // getLoginAccount.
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
        // "-1" when no user id has been saved.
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
        // The current phone wins. When it is empty, the last saved phone is used, and if both are
        // empty the result is an empty string.
        return phone.isEmpty() ? getLastUserPhone() : phone;
    }

    /**
     * 登录界面记住的手机号，逗号分隔，最近的在前
     */
    public String getPhoneHistory() {
        // The string is stored and returned exactly as given; nothing here splits or reorders it.
        return settings.getString("phone_history", "");
    }

    public void setPhoneHistory(String phones) {
        settings.edit().putString("phone_history", phones).apply();
    }

    /**
     * 是否处于登录状态：登录成功后为 true，回到登录界面后为 false
     */
    public void setLoginFlag(boolean loggedIn) {
        // Kept in settings next to the login keys, not in preferences.
        settings.edit().putBoolean("login_flag", loggedIn).apply();
    }

    public void setLoggedIn(boolean loggedIn) {
        setLoginFlag(loggedIn);
    }

    public boolean isLoginRequired() {
        // Inverts the flag. A flag that was never written reads false, so a fresh install requires
        // login.
        return !settings.getBoolean("login_flag", false);
    }

    public void setNeedRelogin(boolean needRelogin) {
        putBoolean("need_relogin", needRelogin);
    }

    public void setLoginTime(long time) {
        // Unlike the login identity, stored in preferences.
        putLong("login_time", time);
    }

    public long getLastLoginTime() {
        // With no stored time this returns the current time, so elapsed time since login comes out
        // near zero rather than the whole epoch.
        return getLong("login_time", System.currentTimeMillis());
    }

    public String getToken() {
        // The token lives in the preferences file, unlike the other login values.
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
        // Read from the static DbConstants.userType rather than from a file, so it reflects what
        // the process set for the current session.
        return DbConstants.userType;
    }

    // endregion

    // region 登录界面

    public boolean shouldShowShake() {
        return getBoolean("show_shake", true);
    }

    public void setShakeAnimShown(boolean showAgain) {
        // The argument means "show again": passing false makes shouldShowShake return false from
        // then on.
        putBoolean("show_shake", showAgain);
    }

    /** 条码标签页是否在称重模式 */
    public boolean isBarcodeTagWeigh() {
        return getBoolean("barcode_tag_weigh", false);
    }

    public void setBarcodeTagWeigh(boolean weigh) {
        putBoolean("barcode_tag_weigh", weigh);
    }

    public boolean shouldShowPasswordHint() {
        return getBoolean("show_password_hint", true);
    }

    public void setPasswordHintShown(boolean showAgain) {
        // Same pattern as the shake hint: false stops shouldShowPasswordHint from returning true.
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
        // Unset reads "zh".
        return getString("language", "zh");
    }

    public void setLanguage(String language) {
        putString("language", language);
    }

    /**
     * 屏幕方向：2 竖屏，其它为横屏
     */
    public int getScreenOrientation() {
        // There is no setter here. An unset value reads 0, which counts as landscape under the
        // rule above.
        return getInt("screen_orientation", 0);
    }

    /**
     * 已安装的版本名
     */
    public String getVersion() {
        try {
            // Asks the package manager on each call. If the package is not found, the result is an
            // empty string.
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
        // Begin and end times are stored under separate keys, and both read 0 when unset.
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
        // Same key that isSyncDisabled reads, so passing true makes isSyncDisabled return true.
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
        // Derived from the stored default rank id, not a flag of its own. Any id above 0 counts;
        // an unset, 0 or negative id reads as not initialized.
        return getLong("default_member_rank_id", 0L) > 0;
    }

    public boolean getInitStatus() {
        return isDataInitialized();
    }

    public void setDefaultMemberRankId(long rankId) {
        putLong("default_member_rank_id", rankId);
    }

    /** 本店的默认会员等级（新会员的等级），没有时为 0 */
    public long getDefaultMemberRankId() {
        // Same key that isDataInitialized tests.
        return getLong("default_member_rank_id", 0L);
    }

    public boolean isMemberUpgradeNeeded() {
        return getBoolean("member_upgrade_needed", false);
    }

    public boolean isAutoBackupEnabled() {
        return getBoolean("auto_backup_enabled", false);
    }

    public int getAutoBackupIntervalHours() {
        // 24 hours when unset. initNetwork clamps this value to at least 1.
        return getInt("auto_backup_interval_hours", 24);
    }

    /**
     * 备份到 SD 卡的目录 (从文件升级也在这里找安装包), 默认为外部存储下的 ixsalia/backup
     */
    public String getBackupPath() {
        // The default is built on each call, so it follows the current external storage root until
        // a path is saved.
        return getString("backup_path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/ixsalia/backup");
    }

    public void setBackupPath(String path) {
        putString("backup_path", path);
    }

    /**
     * 账号 ID, 即当前登录的用户 ID
     */
    public String getAccountId() {
        // The current user id from settings, "-1" when none is stored.
        return getUserId();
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

    /**
     * 开通的会员版本："150001" 为已开通会员功能（会员卡、短信、会员模式）；没有开通时为 null
     */
    public String getEditionCode() {
        // A null default makes an unset key return null, so callers must check for it.
        return getString("edition_code", null);
    }

    /**
     * 会员功能的授权码，没有时为 null
     */
    public String getMemberKey() {
        return getString("member_key", null);
    }

    /**
     * 已提交过会员卡激活
     */
    public void setVipActivateSubmitted(boolean submitted) {
        putBoolean("vip_activate_submitted", submitted);
    }

    /**
     * 会员等级的来源：1 从云端读取，其它为本店设置的等级
     */
    public int getMemberLevelMode() {
        return getInt("member_level_mode", 0);
    }

    /**
     * 本机登录的是总店（多店模式下只有总店可以设置促销）
     */
    public boolean isMainShop() {
        // Defaults to true, so a device with nothing stored behaves as the main shop.
        return getBoolean("main_shop", true);
    }

    /**
     * 连锁店铺共用总部的会员等级
     */
    public boolean isSharedMemberLevel() {
        return getBoolean("shared_member_level", false);
    }

    /**
     * 会员等级的权限：1 只读（由总部设置），0 可以修改
     */
    public int getMemberLevelPermission() {
        return getInt("member_level_permission", 0);
    }

    /**
     * 会员设置的权限：1 锁定（由总部设置），0 可以修改
     */
    public int getVipSettingMode() {
        return getInt("vip_setting_mode", 0);
    }

    public boolean isMultiPromotion() {
        return getBoolean("multi_promotion", false);
    }

    public boolean isSettlementPrintEnabled() {
        return getBoolean("settlement_print_enabled", true);
    }

    public void setSettlementPrintEnabled(boolean enabled) {
        putBoolean("settlement_print_enabled", enabled);
    }

    /**
     * 按键名取保存的文字，没有时为空串
     */
    public String getValue(String key) {
        // Works for any key in preferences. A key that holds a non-string value makes getString
        // throw ClassCastException.
        return getString(key, "");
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
        // Unset reads "1".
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
        // contains lets callers tell an unset id apart from one stored with the same value as
        // their default.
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
        // setServerTimestamp and setServerTime supply the two values that getCurrentTime combines.
        // Both must be positive for calibration to apply.
        putLong("server_timestamp", timestamp);
    }

    public void setServerTime(long serverTime) {
        putLong("server_time", serverTime);
    }

    public int getMinDelay() {
        // Min and max delay default to 1 and 10 seconds. They are stored separately, so nothing
        // here keeps min at or below max.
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
        // Stores the number under ota_version and replaces any earlier value.
        putInt("ota_version", version);
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        putBoolean("need_upgrade", needUpgrade);
    }

    /**
     * 收款账户需要由对公户升级为个人户（登录后查询账户信息时记下）
     */
    public boolean isNeedUpgrade() {
        return getBoolean("need_upgrade", false);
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
        // Same key that getUpgradeUrl reads back.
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

    /**
     * Reads the key written by setCoreInitialized; getLoadX5Success reads the key written by
     * setViewInitialized.
     */
    public boolean getLoadX5() {
        return getBoolean("x5_core_initialized", false);
    }

    public boolean getLoadX5Success() {
        return getBoolean("x5_view_initialized", false);
    }

    public boolean isX5Ready() {
        // True only when both kernel flags have been stored as true.
        return getLoadX5() && getLoadX5Success();
    }

    public boolean isX5Unsupported() {
        return getBoolean("x5_unsupported", false);
    }

    public boolean isTimeIntervalDebug() {
        return getBoolean("time_interval_debug", false);
    }

    // endregion

    // region 收银界面

    /**
     * 本设置所用的偏好文件，供调用方保存自己的界面选项
     */
    public SharedPreferences getPreferences() {
        // Returns the live preferences object, so edits made through it land in the same file as
        // these accessors and are visible to them.
        return preferences;
    }

    /**
     * 同 {@link #getPreferences()}
     */
    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * 本机的设备标识
     */
    public String getDeviceId() {
        // Delegates to DeviceIdHelper on each call; nothing is cached here.
        return DeviceIdHelper.getDeviceId();
    }

    /**
     * 按服务器时间校准后的当前时间（毫秒）
     */
    public long getCurrentTime() {
        long serverTime = getLong("server_time", 0L);
        long receivedAt = getLong("server_timestamp", 0L);
        // If either value is unset or not positive, the raw local clock is returned.
        if (serverTime <= 0 || receivedAt <= 0) {
            return System.currentTimeMillis();
        }
        // Adds the local time elapsed since the server time was received. Example: server_time
        // 1,000,000 stored when the local clock read 400,000; at local 460,000 this returns
        // 1,060,000.
        return serverTime + (System.currentTimeMillis() - receivedAt);
    }

    /**
     * 店铺类型："150001" 餐饮，其它为零售
     */
    public String getShopType() {
        return getString("shop_type", "");
    }

    /**
     * 经营模式：0 零售
     */
    public int getBusinessMode() {
        return getInt("business_mode", 0);
    }

    /**
     * 安装渠道
     */
    public String getChannel() {
        // Unset reads "1".
        return getString("channel", "1");
    }

    /**
     * 顾客分类 id 的前缀（店铺 ID）：促销的适用顾客为 前缀 + "111" + 三位分类
     */
    public String getPeopleTypePrefix() {
        // Returns only the shop id; callers append the middle part and the suffix.
        return getShopId();
    }

    /**
     * 本店新建记录 id 的前缀（店铺 ID），如提成分层的 id 为 前缀 + "112" + 三位序号
     */
    public String getIdPrefix() {
        return getShopId();
    }

    /**
     * 客显屏标题，为空时显示店铺名称
     */
    public String getDualScreenTitle() {
        return getString("dual_screen_title", "");
    }

    public void setDualScreenTitle(String title) {
        putString("dual_screen_title", title);
    }

    /**
     * 文字列表，以 JSON 数组保存；没有时为空列表
     */
    public ArrayList<String> getStringList(String key) {
        // Each call parses the stored JSON anew and returns a fresh list, so changes to the list
        // are not saved until saveStringList is called.
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // An unset key parses "[]" and gives an empty list. Text that cannot be parsed
                // also gives an empty list. An element that fails stops the loop and keeps the
                // elements before it.
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void saveStringList(String key, List<String> list) {
        // Replaces the whole array under the key. getStringList reads the elements back in the
        // same order.
        putString(key, new JSONArray(list).toString());
    }

    public String getCustomerDisplayPort() {
        return getString("customer_display_port", "");
    }

    public void setCustomerDisplayPort(String port) {
        putString("customer_display_port", port);
    }

    /**
     * 钱箱的设置，为空时按默认方式开钱箱
     */
    public String getCashBoxSetting() {
        return getString("cash_box_setting", "");
    }

    /**
     * 开钱箱的时机："150001" 现金收款后
     */
    public String getCashBoxMode() {
        // Unset reads the value the comment above describes.
        return getString("cash_box_mode", "150001");
    }

    /**
     * 自动备份的时刻（一天中的秒数，文本），为空时不设时刻
     */
    public String getAutoBackupTime() {
        return getString("auto_backup_time", "");
    }

    public long getFirstUseTime() {
        return getLong("first_use_time", 0L);
    }

    public void setFirstUseTime(long time) {
        putLong("first_use_time", time);
    }

    public long getLastNewsTime() {
        return getLong("last_news_time", 0L);
    }

    public String getUpgradeUrl() {
        return getString("upgrade_url", "");
    }

    public String getUpgradeTitle() {
        return getString("upgrade_title", "");
    }

    /**
     * 首次加入商品时的操作提示已显示过
     */
    public boolean isProductHintShown() {
        return getBoolean("product_hint_shown", false);
    }

    public void markProductHintShown() {
        // Writes true only, so isProductHintShown stays true from then on.
        putBoolean("product_hint_shown", true);
    }

    public boolean isFirstPrintHintShown() {
        return getBoolean("first_print_hint_shown", false);
    }

    public void setFirstPrintHintShown() {
        putBoolean("first_print_hint_shown", true);
    }

    public boolean isHttpLogEnabled() {
        return getBoolean("http_log_enabled", false);
    }

    /**
     * 收银界面显示网络延迟的解决办法
     */
    public boolean isNetworkHelpVisible() {
        return getBoolean("show_network_latency_solution", false);
    }

    public void setShowNetworkLatencySolution(boolean show) {
        // Same key that recordRequestTime turns on.
        putBoolean("show_network_latency_solution", show);
    }

    /**
     * 网络延迟对话框中的说明（HTML）：延迟配置中的 hint，没有时为默认的说明
     */
    public String getNetworkLatencyHint() {
        // A non-empty hint from the delay config comes first. Otherwise the stored
        // network_latency_hint is used, and failing that the built-in text.
        String hint = networkDelayConfig().optString("hint", "");
        return hint.isEmpty() ? getString("network_latency_hint", "当前网络延迟较高，请检查网络连接，或切换到信号更好的网络后重试。") : hint;
    }

    /**
     * 一次请求的耗时（毫秒）超过延迟配置的上限 max_delay 时，记下网络超时的时间，收银界面随后显示网络较慢的解决办法。
     * 没有延迟配置（或没有上限）时不记
     */
    public void recordRequestTime(long millis) {
        // A missing, non-numeric or non-positive max_delay disables the check. Example: with
        // max_delay 3000, a 3500 ms request is recorded, while exactly 3000 ms is not.
        long limit = networkDelayConfig().optLong("max_delay", 0);
        if (limit > 0 && millis > limit) {
            // Neither value is cleared here; the help stays on until
            // setShowNetworkLatencySolution(false) is called.
            setNetworkTimeoutTime(System.currentTimeMillis());
            setShowNetworkLatencySolution(true);
        }
    }

    /**
     * 下载的延迟配置（JSON：max_delay 请求耗时上限，毫秒；hint 解决办法的说明，HTML）
     */
    private org.json.JSONObject networkDelayConfig() {
        try {
            // Parsed anew on every call. A stored string that cannot be parsed counts as an empty
            // config, so hint and max_delay fall back to their defaults.
            return new org.json.JSONObject(getString("network_delay_config", "{}"));
        } catch (org.json.JSONException e) {
            return new org.json.JSONObject();
        }
    }

    public void setNetworkTimeoutTime(long time) {
        putLong("network_timeout_time", time);
    }

    /**
     * 取消息的间隔（秒）
     */
    public void setMessageRequestRate(int rate) {
        putInt("message_request_rate", rate);
    }

    public void setLocalMessageServiceEnabled(boolean enabled) {
        putBoolean("local_message_service_enabled", enabled);
    }

    public void setZeroRatingEnabled(boolean enabled) {
        putBoolean("zero_rating_enabled", enabled);
    }

    /**
     * 扫码枪或摄像头扫到的条码，读取后由调用方清空
     */
    public String getScannedBarcode() {
        // Reading does not clear the value; later reads return the same barcode until another is
        // stored.
        return getString("scanned_barcode", "");
    }

    public void setScannedBarcode(String barcode) {
        putString("scanned_barcode", barcode);
    }

    /**
     * 摄像头扫码的结果
     */
    public void setBarcodeResult(String barcode) {
        // Shares scanned_barcode with setScannedBarcode, so camera and scanner results overwrite
        // each other.
        setScannedBarcode(barcode);
    }

    /**
     * 编辑商品时摄像头扫到的商品条码
     */
    public void setProductBarcodeResult(String barcode) {
        // Kept under its own key, so a scan while editing a product does not replace the checkout
        // barcode.
        putString("scanned_product_barcode", barcode);
    }

    /**
     * 最近一次结算的桌号
     */
    public String getTableNumber() {
        return getString("last_table_number", "");
    }

    public void setLastTableNumber(String tableNumber) {
        putString("last_table_number", tableNumber);
    }

    /**
     * 交易记录被修改过，报表需要刷新
     */
    public void setDataChanged(boolean changed) {
        putBoolean("data_changed", changed);
    }

    public boolean isDataChanged() {
        // Reads the flag that setDataChanged writes; it stays set until false is stored.
        return getBoolean("data_changed", false);
    }

    /**
     * 商品（库存）被修改过，收银界面需要重新读取
     */
    public void setProductDataChanged(boolean changed) {
        putBoolean("product_data_changed", changed);
    }

    /** 同 {@link #isOnlineMember()} */
    public boolean isUseChainMember() {
        return isOnlineMember();
    }

    /** 同 {@link #getChainMemberMode()} */
    public int getMemberMode() {
        return getChainMemberMode();
    }

    /** 打开本地数据库（已打开时不做什么） */
    public void prepareDatabase() {
        // The returned connection is not kept.
        com.ixsalia.db.base.IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
    }

    // endregion

    // region 数据同步

    public boolean isNeedSyncData() {
        return getBoolean("need_sync_data", false);
    }

    public void setNeedSyncData(boolean need) {
        putBoolean("need_sync_data", need);
    }

    public boolean isNeedSyncSettings() {
        return getBoolean("need_sync_settings", false);
    }

    public void setNeedSyncSettings(boolean need) {
        putBoolean("need_sync_settings", need);
    }

    /**
     * 结算后立即上传单据（在线模式下）
     */
    public boolean isRealtimeSyncEnabled() {
        // Follows LQKConfiguration's online mode only until a value is stored; after that the
        // stored value wins.
        return getBoolean("realtime_sync_enabled", LQKConfiguration.getInstance().isOnlineMode());
    }

    /**
     * 修改交易记录时必须同时完成线上同步（联网模式）
     */
    public boolean isOnlineSyncRequired() {
        // Not a stored setting: any network value other than 0 counts as required.
        return LQKConfiguration.getInstance().getNetwork() != 0;
    }

    /**
     * 查询会员时请求的数据范围：店铺自己的会员为 0，连锁共享会员为 1
     */
    public int getScope() {
        // Read from LQKConfiguration on each call, not from a file.
        return LQKConfiguration.getInstance().getVipMode();
    }

    // endregion

    // region 会员

    /**
     * 会员在云端（连锁共享会员）
     */
    public boolean isOnlineMember() {
        // A stored value overrides. When unset, vip mode 1 in LQKConfiguration reads as online.
        return getBoolean("online_member", LQKConfiguration.getInstance().getVipMode() == 1);
    }

    public void setOnlineMember(boolean online) {
        putBoolean("online_member", online);
    }

    /**
     * 同 {@link #isOnlineMember()}
     */
    public boolean isOnlineMemberMode() {
        return isOnlineMember();
    }

    /**
     * 会员模式：0 本店会员，1 连锁共享会员
     */
    public int getChainMemberMode() {
        // Derived from isOnlineMember, so it shares that default.
        return isOnlineMember() ? 1 : 0;
    }

    /**
     * 使用新版会员（会员等级、积分规则）
     */
    public boolean isNewMemberMode() {
        return getBoolean("new_member_mode", true);
    }

    /**
     * 会员已升级为连锁共享会员
     */
    public boolean isMemberUpgraded() {
        return getBoolean("member_upgraded", false);
    }

    /**
     * 多台收银机共用会员数据
     */
    public boolean isMultiTerminalEnabled() {
        return getBoolean("multi_terminal_enabled", false);
    }

    public void setMultiTerminalEnabled(boolean enabled) {
        putBoolean("multi_terminal_enabled", enabled);
    }

    /**
     * 本店在多台设备上登录过
     */
    public boolean hasMultipleDevices() {
        return getBoolean("has_multiple_devices", false);
    }

    /**
     * 连锁多门店模式：会员资料以云端为准
     */
    public boolean isMultipleShopMode() {
        return getBoolean("multiple_shop_mode", false);
    }

    /**
     * 收银时可以手动打折
     */
    public boolean isDiscountEnabled() {
        return getBoolean("discount_enabled", true);
    }

    public void setDiscountEnabled(boolean enabled) {
        putBoolean("discount_enabled", enabled);
    }

    // endregion

    // region 收款

    /**
     * 在线支付的收款账户信息
     *
     * @param payType 支付类型：1 支付宝，2 微信，3 云闪付，4 数字人民币
     * @param payMode 收款模式
     */
    public String getPayInfo(int payType, long payMode) {
        // The key joins both parameters: payType 2 with payMode 0 reads pay_info_2_0.
        return getString("pay_info_" + payType + "_" + payMode, "");
    }

    /**
     * 在线支付类型已开通
     */
    public boolean isPayTypeEnabled(int payType, long payMode) {
        // Same key pattern, for example pay_type_enabled_3_0; unset reads false.
        return getBoolean("pay_type_enabled_" + payType + "_" + payMode, false);
    }

    public boolean isUnionPayEnabled() {
        // Checks only payMode 0 for type 3.
        return isPayTypeEnabled(3, 0L);
    }

    /**
     * 已开通在线支付
     */
    public boolean isOnlinePayOpened() {
        return getBoolean("online_pay_opened", false);
    }

    public void setOnlinePayOpened(boolean opened) {
        putBoolean("online_pay_opened", opened);
    }

    /**
     * 小票上现金支付的支付方式：1 时不打印
     */
    public int getCashPayNamePrintMode() {
        return getInt("cash_pay_name_print_mode", 0);
    }

    /**
     * 会员充值流水的 nSpareField4
     */
    public int getChargeSpareField4() {
        return getInt("charge_spare_field4", 0);
    }

    /**
     * 体验扫码收款已开启
     */
    public boolean isScanCodePaymentEnabled() {
        return getBoolean("scan_code_payment_enabled", false);
    }

    /**
     * 收款时可以使用特殊支付（如团购券）
     */
    public boolean isSpecialPayEnabled() {
        return getBoolean("special_pay_enabled", false);
    }

    public void setSpecialPayEnabled(boolean enabled) {
        putBoolean("special_pay_enabled", enabled);
    }

    /**
     * 快速收款（扫付款码直接收款）
     */
    public boolean isRapidSettlementEnabled() {
        return getBoolean("rapid_settlement_enabled", false);
    }

    public void setRapidSettlementEnabled(boolean enabled) {
        putBoolean("rapid_settlement_enabled", enabled);
    }

    /**
     * 结算后打印小票，同 {@link #isSettlementPrintEnabled()}
     */
    public boolean isReceiptPrintEnabled() {
        // Reads settlement_print_enabled, so both getters always agree.
        return isSettlementPrintEnabled();
    }

    // endregion

    // region 交接班与备用金

    /**
     * 备用金状态："0" 本班尚未填写备用金
     */
    public String getImprestFlag() {
        // Unset reads "1", not the "0" state described above.
        return getString("imprest_flag", "1");
    }

    public void setImprestFlag(String flag) {
        putString("imprest_flag", flag);
    }

    public double getImprestAmount() {
        // Stored as the raw IEEE 754 bits in a long, because SharedPreferences has no double type.
        // Values such as 100.0 round-trip exactly, and an unset key gives 0.0.
        return Double.longBitsToDouble(getLong("imprest_amount", Double.doubleToLongBits(0)));
    }

    public void setImprestAmount(double amount) {
        putLong("imprest_amount", Double.doubleToLongBits(amount));
    }

    public long getShiftStartTime() {
        return getLong("shift_start_time", 0L);
    }

    public void setShiftStartTime(long time) {
        putLong("shift_start_time", time);
    }

    // endregion

    // region 线上订单

    public boolean isTakeAwayEnabled() {
        return getBoolean("take_away_enabled", false);
    }

    public boolean isKoubeiEnabled() {
        return getBoolean("koubei_enabled", false);
    }

    /**
     * 收银界面的订单角标包含挂单、预订、扫码点单等
     */
    public boolean isExtraOrderCountEnabled() {
        return getBoolean("extra_order_count_enabled", false);
    }

    public int getTakeawayNewOrderCount() {
        // Each order counter reads 0 when unset.
        return getInt("takeaway_new_order_count", 0);
    }

    public int getTakeawayRefundOrderCount() {
        return getInt("takeaway_refund_order_count", 0);
    }

    public int getWeshopNewOrderCount() {
        return getInt("weshop_new_order_count", 0);
    }

    public int getExtraOrderCount() {
        return getInt("extra_order_count", 0);
    }

    public int getPendingOrderCount() {
        return getInt("pending_order_count", 0);
    }

    public int getReservationCount() {
        return getInt("reservation_count", 0);
    }

    public int getScanOrderCount() {
        return getInt("scan_order_count", 0);
    }

    public int getDeliveryOrderCount() {
        return getInt("delivery_order_count", 0);
    }

    public int getSelfPickupOrderCount() {
        return getInt("self_pickup_order_count", 0);
    }

    /** 各平台推送来、尚未处理的订单（JSON 数组） */
    public String getWeixinOrdersJson() {
        // Raw JSON text. An unset key gives an empty string rather than "[]", so anything parsing
        // it must handle the empty case.
        return getString("weixin_orders", "");
    }

    public String getWeixinEatInOrdersJson() {
        return getString("weixin_eat_in_orders", "");
    }

    public String getMeituanOrdersJson() {
        return getString("meituan_orders", "");
    }

    public String getElemeOrdersJson() {
        return getString("eleme_orders", "");
    }

    public String getKoubeiOrdersJson() {
        return getString("koubei_orders", "");
    }

    // endregion

    // region 商品与库存

    /**
     * 商品图片上传目录（店铺 ID）
     */
    public String getProductUploadDirName() {
        // Both directory names are the shop id, so uploads and crops share one name per shop.
        return getShopId();
    }

    /**
     * 商品图片裁剪后的本地目录（店铺 ID）
     */
    public String getCropUploadDirName() {
        return getShopId();
    }

    public String getProductTypeCacheJson() {
        return getString("product_type_cache", "");
    }

    public void setProductTypeCacheJson(String json) {
        putString("product_type_cache", json);
    }

    /**
     * 最近一次生成的商品编号
     */
    public void setProductNumber(int number) {
        putInt("product_number", number);
    }

    /**
     * 编辑商品时显示当前库存
     */
    public boolean isShowCurrentQty() {
        return getBoolean("show_current_qty", true);
    }

    /**
     * 客显屏显示商品的第二名称
     */
    public boolean isShowProductName2() {
        return getBoolean("show_product_name2", false);
    }

    public void setShowProductName2(boolean show) {
        putBoolean("show_product_name2", show);
    }

    /**
     * 输入条码后自动查询商品资料库
     */
    public boolean isQueryProductInfoEnabled() {
        return getBoolean("query_product_info_enabled", true);
    }

    public void setShowBarcodeHint(boolean show) {
        putBoolean("show_barcode_hint", show);
    }

    /**
     * 商品资料下发条码秤失败时提示
     */
    public boolean isScaleFailDialogEnabled() {
        return getBoolean("scale_fail_dialog_enabled", true);
    }

    /**
     * 打开过条码秤商品列表后不再提示下发失败
     */
    public void onOpenScaleProductList() {
        // One-way: stores false, so isScaleFailDialogEnabled stops returning true.
        putBoolean("scale_fail_dialog_enabled", false);
    }

    /**
     * 启用库存管理
     */
    public boolean isStockManageEnabled() {
        return getBoolean("stock_manage_enabled", true);
    }

    /**
     * 同 {@link #isStockManageEnabled()}
     */
    public boolean hasStockManagement() {
        return isStockManageEnabled();
    }

    /**
     * 收银时检查库存（库存不足时提示）
     */
    public boolean isStockAllowed() {
        // Reads stock_check_enabled, a key separate from stock_manage_enabled, which defaults to
        // false.
        return getBoolean("stock_check_enabled", false);
    }

    /**
     * 首次打开库存自动转换时显示说明
     */
    public boolean isShowStockConversionHint() {
        return getBoolean("show_stock_conversion_hint", true);
    }

    public void setShowStockConversionHint(boolean show) {
        putBoolean("show_stock_conversion_hint", show);
    }

    /**
     * 店铺所属的连锁公司、区域（库存盘点明细记下），单店为 0
     */
    public String getCompanyId() {
        // Stored as strings; company and area both read "0" when unset.
        return getString("company_id", "0");
    }

    public String getAreaId() {
        return getString("area_id", "0");
    }

    public String getStockManageRemark() {
        return getString("stock_manage_remark", "");
    }

    public void setStockManageRemark(String remark) {
        putString("stock_manage_remark", remark);
    }

    public boolean isStockManagePrint() {
        return getBoolean("stock_manage_print", false);
    }

    public void setStockManagePrint(boolean print) {
        putBoolean("stock_manage_print", print);
    }

    public boolean isStockManageTagPrint() {
        return getBoolean("stock_manage_tag_print", false);
    }

    public void setStockManageTagPrint(boolean print) {
        putBoolean("stock_manage_tag_print", print);
    }

    public void setReplenishmentPrint(boolean print) {
        putBoolean("replenishment_print", print);
    }

    public void setReplenishmentRemark(String remark) {
        putString("replenishment_remark", remark);
    }

    /**
     * 补货前确认
     */
    public void setShowReplenishConfirm(boolean show) {
        putBoolean("show_replenish_confirm", show);
    }

    /**
     * 库存预警已开启
     */
    public boolean isStockWarningEnabled() {
        return getBoolean("stock_warning_enabled", true);
    }

    public void setStockWarningEnabled(boolean enabled) {
        putBoolean("stock_warning_enabled", enabled);
    }

    /**
     * 有商品低于预警库存
     */
    public boolean hasStockWarning() {
        return getBoolean("has_stock_warning", false);
    }

    public void setHasStockWarning(boolean hasWarning) {
        putBoolean("has_stock_warning", hasWarning);
    }

    /**
     * 同 {@link #setHasStockWarning(boolean)}
     */
    public void setStockWarning(boolean hasWarning) {
        setHasStockWarning(hasWarning);
    }

    /**
     * 每天检查库存预警的时刻 [时, 分]
     */
    public int[] getStockWarningTime() {
        // Defaults to 09:00. Returns a new two-element array each call, so changing the array does
        // not alter the stored time.
        return new int[]{getInt("stock_warning_hour", 9), getInt("stock_warning_minute", 0)};
    }

    public void saveStockWarningTime(int hours, int minutes) {
        // Hour and minute are stored as two keys, each written by its own apply.
        putInt("stock_warning_hour", hours);
        putInt("stock_warning_minute", minutes);
    }

    /**
     * 每天自动更新数据的时刻 [时, 分]
     */
    public int[] getUpdateTime() {
        // Defaults to 03:30 and returns a new array each call.
        return new int[]{getInt("daily_update_hour", 3), getInt("daily_update_minute", 30)};
    }

    // endregion

    // region 帮助提示

    public boolean isFirstShowPayHelp() {
        return getBoolean("first_show_pay_help", true);
    }

    public void setFirstShowPayHelp(boolean first) {
        putBoolean("first_show_pay_help", first);
    }

    public boolean isFirstShowChargePayHelp() {
        return getBoolean("first_show_charge_pay_help", true);
    }

    public void setFirstShowChargePayHelp(boolean first) {
        putBoolean("first_show_charge_pay_help", first);
    }

    // endregion

    /**
     * 自动备份的间隔（小时），同 {@link #getAutoBackupIntervalHours()}
     */
    public long initNetwork() {
        // Clamps to at least 1: a stored 0 or negative interval returns 1, and 24 stays 24. The
        // int result is widened to long.
        return Math.max(1, getAutoBackupIntervalHours());
    }

    /**
     * 当前用户的角色："150001" 店长，其它为员工的用户类型
     */
    public String getUserRoleId() {
        // A null or empty user type maps to the code described above; any other value is returned
        // unchanged.
        return DbConstants.userType == null || DbConstants.userType.isEmpty() ? "150001" : DbConstants.userType;
    }

    /**
     * 会员充值默认使用在线支付
     */
    public boolean isMemberRechargeDefaultOnlinePayment() {
        return getBoolean("member_recharge_default_online_payment", false);
    }

    // region 商品管理

    /**
     * 商品列表和导出的商品资料显示库存数量
     */
    public boolean isShowProductQty() {
        return getBoolean("show_product_qty", true);
    }

    /**
     * 店铺开通了库存管理（商品设置里才有“禁止负库存销售”）
     */
    public boolean isStockFeatureEnabled() {
        return getBoolean("stock_feature_enabled", true);
    }

    /**
     * 收银模式，"1200" 时商品管理可以修改商品
     */
    public String getPosMode() {
        return getString("pos_mode", "");
    }

    /**
     * 选择商品时最后选中的商品
     */
    public void setSelectedProductId(long productId) {
        putLong("selected_product_id", productId);
    }

    /**
     * 上次导出商品资料用的邮箱
     */
    public void setExportMail(String mail) {
        putString("export_mail", mail);
    }

    /**
     * 上次导出用的邮箱分为 [用户名, "@域名"]，没有时为 null
     */
    public String[] getExportMailParts() {
        String mail = getString("export_mail", "");
        int at = mail.indexOf('@');
        // Splits at the first '@': the text before it, then the rest starting with '@'. No '@', or
        // one at index 0, gives null.
        return at <= 0 ? null : new String[]{mail.substring(0, at), mail.substring(at)};
    }

    // endregion

    // region 收银设置页

    /**
     * 微信模式：收银设置页显示支付方式、到账播报和抹零等在线收款的设置项
     */
    public boolean isWxModeOpen() {
        return getBoolean("wx_mode_open", true);
    }

    /**
     * 同 {@link #getPayMode()}：内置支付方式为支付方式 ID，自定义支付方式为它的 ID
     */
    public void setDefaultPayTypeId(long payTypeId) {
        // Cast to int before it is stored under pay_mode, the int key that getPayMode reads.
        putInt("pay_mode", (int) payTypeId);
    }

    /**
     * 收银主页先选结算方式再结算
     */
    public boolean isSettlementOrderEnabled() {
        return getBoolean("settlement_order_enabled", false);
    }

    public void setSettlementOrderEnabled(boolean enabled) {
        putBoolean("settlement_order_enabled", enabled);
    }

    /**
     * 标准版作为"商品名称"显示的项，为 pos_product_name_set_value 数组的下标
     */
    public int getProductNameIndex() {
        return getInt("product_name_index", 0);
    }

    public void setProductNameIndex(int index) {
        putInt("product_name_index", index);
    }

    public void setMemberRechargeDefaultOnlinePayment(boolean online) {
        putBoolean("member_recharge_default_online_payment", online);
    }

    /**
     * 显示"零费率来单"（收银界面打开时向云端查询）
     */
    public boolean isZeroRatingEnabled() {
        // Reads the key that setZeroRatingEnabled writes.
        return getBoolean("zero_rating_enabled", false);
    }

    /**
     * 在线收款账户：支付宝账号、微信账号、商户名、开户人、银行卡号，没有时为 null
     */
    public String getAlipayAccount() {
        // A null default lets callers tell an unset account apart from an empty one.
        return getString("alipay_account", null);
    }

    public String getWechatAccount() {
        return getString("wechat_account", null);
    }

    public String getMerchantName() {
        return getString("merchant_name", null);
    }

    public String getUsername() {
        return getString("account_username", null);
    }

    public String getBankCard() {
        return getString("bank_card", null);
    }

    /**
     * 已设置在线收款的收款参数（平板的微信、支付宝参数）
     */
    public boolean checkOnlinePayPayment() {
        // Needs both the online pay flag and a stored merchant name. An empty stored name still
        // passes, because only null is checked.
        return isOnlinePayOpened() && getMerchantName() != null;
    }

    /**
     * 店铺的行业代码
     */
    public String getIndustryCode() {
        return getString("industry_code", "");
    }

    // endregion
}
