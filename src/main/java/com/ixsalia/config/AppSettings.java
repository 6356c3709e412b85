/*
 * Single shared reader of app switches. Most methods read a boolean or string resource on each
 * call, so each release variant changes behaviour by overriding that resource. The shop-state
 * methods read device records instead: the database helper for last shop and expiry times, a
 * ShopDataStore for setup data, and the preference file for the unpaid and demo flags.
 * isAddressOptional and shouldInitWalletWithCallback are derived from other switches, and
 * isChainShop defers to BrandManage.
 */
package com.ixsalia.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.brand.BrandManage;
import com.ixsalia.db.chaininventory.ShopDataStore;
import com.ixsalia.db.preference.DbPreferenceManager;
import com.ixsalia.rhodolite.R;

/**
 * 应用级开关：发行渠道、引导页和各项功能是否开启。
 * 发行版差异写在资源里（values/ui_values.xml 的 app_* 项，各发行版可覆盖），
 * 与本机状态有关的项从本机记录读取。
 */
public class AppSettings {
    /**
     * volatile makes the instance built inside the lock visible to threads that skip the lock
     * after the first null check.
     */
    private static volatile AppSettings instance;
    /** IxsaliaPreferenceManager.setUnpaid 写入的键 */
    private static final String KEY_UNPAID = "unpaid";
    /**
     * Preference key read by isDemo; a missing key means the account is not a demo account.
     */
    private static final String KEY_DEMO_ACCOUNT = "demo_account";

    /**
     * Captured once at construction from the application resources, and used for every resource
     * switch.
     */
    private final Resources resources;

    /**
     * Private, so only getInstance builds the object.
     */
    private AppSettings(Resources resources) {
        this.resources = resources;
    }

    public static AppSettings getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two racing first callers from building two instances.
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
        // Read from the resource on each call, so a variant's override of app_channel_id is the
        // value reported.
        return resources.getString(R.string.app_channel_id);
    }

    /**
     * 本机登录过店铺后不再显示引导页（上次登录的店铺为 "-1" 表示从未登录）。
     */
    public boolean isIntroFinished() {
        // Any value other than "-1", including null, counts as finished.
        return !"-1".equals(RootApplication.getDbHelper().getLastShopId());
    }

    /** 提示框的文字较长（如外文），提示框加高 */
    public boolean usesLongHintText() {
        return resources.getBoolean(R.bool.app_long_hint_text);
    }

    /** 提示框用大号文字，提示框加高 */
    public boolean usesLargeHintText() {
        return resources.getBoolean(R.bool.app_large_hint_text);
    }

    /** 引导页只显示移动端下载页 */
    public boolean isMobileIntro() {
        return resources.getBoolean(R.bool.app_mobile_intro);
    }

    /** 完整版（会员卡名称可以写到 20 字，会员设置锁定时仍可设置赊账） */
    public boolean isFullFeatured() {
        return resources.getBoolean(R.bool.app_full_featured);
    }

    /** 多店版：分店的促销由总店设置 */
    public boolean isMultiShop() {
        return resources.getBoolean(R.bool.app_multi_shop);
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

    /** 餐饮版 */
    public boolean isRestaurantVersion() {
        return resources.getBoolean(R.bool.app_restaurant_version);
    }

    /** 商场版 */
    public boolean isShoppingMallVersion() {
        return resources.getBoolean(R.bool.app_shopping_mall_version);
    }

    /** 标准版（有小票） */
    public boolean isStandardVersion() {
        return resources.getBoolean(R.bool.app_standard_version);
    }

    /** 海外版：店铺资料有电话、邮箱和税号，没有省市区 */
    public boolean isOverseasEdition() {
        // Reads only its own resource, so a Malaysia build counts as overseas only if both
        // resources are set.
        return resources.getBoolean(R.bool.app_overseas_edition);
    }

    /** 马来西亚版：同海外版 */
    public boolean isMalaysiaEdition() {
        return resources.getBoolean(R.bool.app_malaysia_edition);
    }

    /** 店铺资料的省市区和详细地址可以不填 */
    public boolean isAddressOptional() {
        // Either edition switch is enough; with both false the address is required.
        return isOverseasEdition() || isMalaysiaEdition();
    }

    /** 可以购买网络加速包 */
    public boolean isAccelerationAvailable() {
        return resources.getBoolean(R.bool.app_acceleration_available);
    }

    /** 显示可选功能 */
    public boolean isOptionEnabled() {
        return resources.getBoolean(R.bool.app_option_enabled);
    }

    // region 发行版功能开关（资源 values/ui4_values.xml 的 app_* 项）

    /** 商品编辑隐藏售价输入 */
    public boolean isPriceInputHidden() {
        return resources.getBoolean(R.bool.app_price_input_hidden);
    }

    /** 商品编辑不能修改售价 */
    public boolean isPriceEditDisabled() {
        // Separate from isPriceInputHidden; the two resources are read independently.
        return resources.getBoolean(R.bool.app_price_edit_disabled);
    }

    /** 隐藏电子秤设置 */
    public boolean isScaleSettingHidden() {
        return resources.getBoolean(R.bool.app_scale_setting_hidden);
    }

    /** 停用电子秤设置 */
    public boolean isScaleSettingDisabled() {
        return resources.getBoolean(R.bool.app_scale_setting_disabled);
    }

    /** 保存商品时不下发到电子秤 */
    public boolean isScaleSendDisabled() {
        return resources.getBoolean(R.bool.app_scale_send_disabled);
    }

    /** 新版电子秤设置（不再单独选条码秤品牌） */
    public boolean isNewScaleMode() {
        return resources.getBoolean(R.bool.app_new_scale_mode);
    }

    /** 商品搜索不提供“助记码”条件 */
    public boolean isTextSearchDisabled() {
        return resources.getBoolean(R.bool.app_text_search_disabled);
    }

    /** 本版本没有助记码 */
    public boolean isTextSearchUnsupported() {
        return resources.getBoolean(R.bool.app_text_search_unsupported);
    }

    /** 查找商品对话框不显示助记码筛选 */
    public boolean isTextCodeFilterHidden() {
        return resources.getBoolean(R.bool.app_text_code_filter_hidden);
    }

    /** 查找商品对话框关闭助记码筛选 */
    public boolean isTextCodeFilterOff() {
        return resources.getBoolean(R.bool.app_text_code_filter_off);
    }

    /** 挂单时不打印小票 */
    public boolean isHoldPrintDisabled() {
        return resources.getBoolean(R.bool.app_hold_print_disabled);
    }

    /** 启用 USB 外设（扫码枪、读卡器等）的自动识别 */
    public boolean isUsbDeviceEnabled() {
        return resources.getBoolean(R.bool.app_usb_device_enabled);
    }

    /** 隐藏厨房打印设置 */
    public boolean isKitchenHidden() {
        return resources.getBoolean(R.bool.app_kitchen_hidden);
    }

    /** 插拔 USB 设备时重新连接打印机 */
    public boolean isUsbManageEnabled() {
        return resources.getBoolean(R.bool.app_usb_manage_enabled);
    }

    /** 钱包初始化完成（成功或失败）后再启动钱包服务 */
    public boolean shouldInitWalletWithCallback() {
        // Has no resource of its own and always equals isWalletInitEnabled.
        return isWalletInitEnabled();
    }

    /** 帮助页面使用备用站点 */
    public boolean useAlternateHelpSite() {
        return resources.getBoolean(R.bool.app_alternate_help_site);
    }

    /** 退货后可以修改退货单（先填写退货信息），否则直接退货 */
    public boolean allowEditRefundBill() {
        return resources.getBoolean(R.bool.app_edit_refund_bill);
    }

    /** 退货必须填写退货信息（这时不能修改付款方式） */
    public boolean isReturnInfoRequired() {
        // Read independently of allowEditRefundBill, so both resources can be set at once.
        return resources.getBoolean(R.bool.app_return_info_required);
    }

    /** 收银模式（可以修改已完成订单的付款方式） */
    public boolean isCashierMode() {
        return resources.getBoolean(R.bool.app_cashier_mode);
    }

    /** 支持在线反馈 */
    public boolean supportsOnlineFeedback() {
        // Each feedback switch is its own resource and none implies another, so
        // supportsFeedbackReply can be true while this is false.
        return resources.getBoolean(R.bool.app_online_feedback);
    }

    /** 支持查看反馈回复 */
    public boolean supportsFeedbackReply() {
        return resources.getBoolean(R.bool.app_feedback_reply);
    }

    /** 支持版本评价 */
    public boolean supportsVersionEvaluation() {
        return resources.getBoolean(R.bool.app_version_evaluation);
    }

    /** 支持查看历史反馈 */
    public boolean supportsFeedbackHistory() {
        return resources.getBoolean(R.bool.app_feedback_history);
    }

    /** 反馈提交到服务器 */
    public boolean supportsServerFeedback() {
        return resources.getBoolean(R.bool.app_server_feedback);
    }

    // endregion

    // region 店铺状态（登录时保存在本机）

    /** 新店版：初始设置只有一页，点“完成”直接进入主界面（资源 app_new_shop） */
    public boolean isNewShop() {
        return resources.getBoolean(R.bool.app_new_shop);
    }

    /** 店铺已完成初始设置：本机保存了店名、店铺类型和经营类别 */
    public boolean isSetUpDone() {
        // A new store is opened on each call and closed before the check, so the values are read
        // at call time.
        ShopDataStore store = new ShopDataStore(RootApplication.getInstance());
        ShopDataStore.ShopInfo info = store.getShopInfo();
        store.close();
        // All three are required: a non-empty shop name, a non-empty industry and a shop type
        // other than 0. If any one is missing, setup counts as not done.
        return !TextUtils.isEmpty(info.shopName) && info.shopType != 0 && !TextUtils.isEmpty(info.industry);
    }

    /** 店铺的服务已到期（到期时间未知时不算到期） */
    public boolean isExpired() {
        long expireTime = RootApplication.getDbHelper().getExpireTime();
        // 0 or a negative value means unknown and is not expired. An expiry one second in the past
        // returns true; one second ahead returns false.
        return expireTime > 0 && expireTime < System.currentTimeMillis();
    }

    /** 开通了店铺会员身份（有会员到期时间） */
    public boolean isShopVip() {
        // 0 or below means no membership.
        return RootApplication.getDbHelper().getShopVipExpireTime() > 0;
    }

    /** 连锁店铺（直营连锁或加盟，登录后由云端返回的经营类型决定） */
    public boolean isChainShop() {
        // Defers entirely to BrandManage; it reads no resource and no preference.
        return BrandManage.getInstance().isBrandShop();
    }

    /** 店铺未付费，暂停使用（登录后核对账号时由云端返回） */
    public boolean isLocked() {
        // A missing key reads as false, so the shop counts as locked only after the flag has been
        // written as true.
        return shopState().getBoolean(KEY_UNPAID, false);
    }

    /** 体验账号（演示数据） */
    public boolean isDemo() {
        // Same default-false read as isLocked, under the demo_account key.
        return shopState().getBoolean(KEY_DEMO_ACCOUNT, false);
    }

    private SharedPreferences shopState() {
        // A private preference file named by DbPreferenceManager.PREFERENCES_FILE. Android caches
        // SharedPreferences per name, so fetching it on each lookup reuses one instance.
        return RootApplication.getInstance().getSharedPreferences(
                DbPreferenceManager.PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    // endregion

    /** 导出邮件不选邮箱域名（填写完整的邮箱地址） */
    public boolean isMailDomainDisabled() {
        return resources.getBoolean(R.bool.app_mail_domain_disabled);
    }

    /** 导出邮件的邮箱域名固定（填写完整的邮箱地址） */
    public boolean isMailDomainLocked() {
        return resources.getBoolean(R.bool.app_mail_domain_locked);
    }
}
