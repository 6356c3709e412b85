package com.ixsalia.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

/**
 * 店铺的业务设置：网络模式、积分、称重、标签模板、库存升级等。
 */
public class LQKConfiguration {
    private static final String FILE = "lqk_configuration";
    private static volatile LQKConfiguration instance;

    private final SharedPreferences preferences;

    private LQKConfiguration(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static LQKConfiguration getInstance() {
        if (instance == null) {
            synchronized (LQKConfiguration.class) {
                if (instance == null) {
                    instance = new LQKConfiguration(DbApplication.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * 同 {@link #getInstance()}
     */
    public static LQKConfiguration getConfiguration() {
        return getInstance();
    }

    /**
     * 把尚未写盘的设置立即写入
     */
    public void flushPendingWrites() {
        preferences.edit().commit();
    }

    // region 网络与数据版本

    /**
     * 网络模式：0 本地数据，1 联网数据
     */
    public int getNetwork() {
        return preferences.getInt("network", 0);
    }

    /**
     * 是否跳过联网检查，跳过时按有网处理
     */
    public boolean isNetworkCheckSkipped() {
        return preferences.getBoolean("network_check_skipped", false);
    }

    /**
     * 金额小数位数，默认 2 位
     */
    public int getDecimals() {
        return preferences.getInt("decimals", 2);
    }

    /**
     * 挂单时打印小票
     */
    public boolean isHoldPrintEnabled() {
        return preferences.getBoolean("hold_print_enabled", false);
    }

    public void setHoldPrintEnabled(boolean enabled) {
        preferences.edit().putBoolean("hold_print_enabled", enabled).apply();
    }

    /**
     * 挂单时打印商品标签
     */
    public boolean isHoldTagPrintEnabled() {
        return preferences.getBoolean("hold_tag_print_enabled", false);
    }

    public void setHoldTagPrintEnabled(boolean enabled) {
        preferences.edit().putBoolean("hold_tag_print_enabled", enabled).apply();
    }

    public int getDataVersion() {
        return preferences.getInt("data_version", 0);
    }

    public void setDataVersion(int version) {
        preferences.edit().putInt("data_version", version).apply();
    }

    /**
     * 单据来源类型，写入充值流水的 sSpareField5
     */
    public int getSourceType() {
        return preferences.getInt("source_type", 0);
    }

    // endregion

    // region 库存升级

    public boolean isStockUpgraded() {
        return getStockUpgradeStatus() == 1;
    }

    /**
     * 库存升级状态：1 已完成
     */
    public int getStockUpgradeStatus() {
        return preferences.getInt("stock_upgrade_status", 0);
    }

    public void setStockUpgradeDone(boolean done) {
        preferences.edit().putInt("stock_upgrade_status", done ? 1 : 0).apply();
    }

    /**
     * 盘亏（盘点数量少于库存）记入库存流水的类型，默认同出库 100005
     */
    public String getStockLossType() {
        return preferences.getString("stock_loss_type", "100005");
    }

    /**
     * 库存迁移进行中（升级步骤大于 0）
     */
    public boolean isStockMigrating() {
        return preferences.getInt("upgrade_step", 0) > 0;
    }

    public void setUpgradeStep(int step) {
        preferences.edit().putInt("upgrade_step", step).apply();
    }

    /**
     * 是否已是批次库存版本
     */
    public boolean isBatchVersion() {
        return preferences.getBoolean("batch_version", false);
    }

    // endregion

    // region 店铺

    /**
     * 是否已选择店铺类型
     */
    public boolean isShopConfigured() {
        return preferences.contains("store_type");
    }

    /**
     * 店铺类型：0 个体工商户，1 小微商户
     */
    public void setStoreType(int storeType) {
        preferences.edit().putInt("store_type", storeType).apply();
    }

    public boolean isOnlinePaySubmitEnabled() {
        return preferences.getBoolean("online_pay_submit_enabled", false);
    }

    public boolean isPrintOrderMode() {
        return preferences.getBoolean("print_order_mode", false);
    }

    public boolean isScaleEnabled() {
        return preferences.getBoolean("scale_enabled", false);
    }

    /**
     * 商品售完后自动下架
     */
    public boolean isSoldOutOffShelf() {
        return preferences.getBoolean("sold_out_off_shelf", false);
    }

    /**
     * 商品售完后自动删除
     */
    public boolean isSoldOutDelete() {
        return preferences.getBoolean("sold_out_delete", false);
    }

    public void setMaterialStockAlarm(boolean alarm) {
        preferences.edit().putBoolean("material_stock_alarm", alarm).apply();
    }

    // endregion

    // region 会员

    /**
     * 会员模式：0 本店会员，1 连锁共享会员
     */
    public int getVipMode() {
        return preferences.getInt("vip_mode", 0);
    }

    public void setVipMode(int vipMode) {
        preferences.edit().putInt("vip_mode", vipMode).apply();
    }

    public boolean isPointEnabled() {
        return preferences.getBoolean("point_enabled", true);
    }

    /**
     * 积分规则：first 分 / second 元
     */
    public Pair<Double, Double> getPointAccumulativeRule() {
        return new Pair<>(
                (double) preferences.getFloat("point_rule_points", 1f),
                (double) preferences.getFloat("point_rule_amount", 1f));
    }

    /**
     * 会员折扣：first 原始折扣，second 当前折扣
     */
    public void setMemberDiscount(Pair<Double, Double> discount) {
        preferences.edit()
                .putFloat("member_discount_origin", discount.first.floatValue())
                .putFloat("member_discount", discount.second.floatValue())
                .apply();
    }

    /**
     * 会员卡名称，没有设置时为"会员卡"
     */
    public String getVipCardName(Context context) {
        return preferences.getString("vip_card_name", context.getString(com.ixsalia.rhodolite.R.string.vip_card_name_default));
    }

    public void setVipCardName(String name) {
        preferences.edit().putString("vip_card_name", name).apply();
    }

    /**
     * 会员优惠方式：true 会员折扣，false 会员价
     */
    public boolean isVipDiscountMode() {
        return preferences.getBoolean("vip_discount_mode", false);
    }

    public void setVipDiscountMode(boolean discountMode) {
        preferences.edit().putBoolean("vip_discount_mode", discountMode).apply();
    }

    /**
     * 会员折扣（百分比），没有设置时为 -1
     */
    public double getVipDiscount() {
        return preferences.getFloat("vip_discount", -1f);
    }

    public void setVipDiscount(double discount) {
        preferences.edit().putFloat("vip_discount", (float) discount).apply();
    }

    /**
     * 会员可以赊账
     */
    public boolean isVipOnCredit() {
        return preferences.getBoolean("vip_on_credit", false);
    }

    public void setVipOnCredit(boolean onCredit) {
        preferences.edit().putBoolean("vip_on_credit", onCredit).apply();
    }

    /**
     * 赊账额度，-1 为不限
     */
    public double getVipCreditLimit() {
        return preferences.getFloat("vip_credit_limit", -1f);
    }

    public void setVipCreditLimit(double limit) {
        preferences.edit().putFloat("vip_credit_limit", (float) limit).apply();
    }

    /**
     * 选择会员时只能刷卡
     */
    public boolean isOnlyReadCard() {
        return preferences.getBoolean("only_read_card", false);
    }

    public void setOnlyReadCard(boolean onlyReadCard) {
        preferences.edit().putBoolean("only_read_card", onlyReadCard).apply();
    }

    /**
     * 会员等级按累计金额自动升级
     */
    public boolean isAutoUpgrade() {
        return preferences.getBoolean("member_auto_upgrade", false);
    }

    public void setAutoUpgrade(boolean autoUpgrade) {
        preferences.edit().putBoolean("member_auto_upgrade", autoUpgrade).apply();
    }

    /**
     * 会员等级的升级规则（升级规则选项的文字），没有时为空串
     */
    public String getUpgradeRule() {
        return preferences.getString("member_upgrade_rule", "");
    }

    public void setUpgradeRule(String rule) {
        preferences.edit().putString("member_upgrade_rule", rule).apply();
    }

    /**
     * 会员等级按等级折扣优惠（会员折扣方式），否则按会员价
     */
    public boolean isRankDiscountEnabled() {
        return isVipDiscountMode();
    }

    public boolean isMemberPriceDiscountHidden() {
        return preferences.getBoolean("member_price_discount_hidden", false);
    }

    public boolean isVipPriceHidden() {
        return preferences.getBoolean("vip_price_hidden", false);
    }

    // endregion

    // region 标签模板

    /**
     * 默认标签模板 ID
     */
    public long getTemplateId() {
        return preferences.getLong("default_tag_template_id", 0L);
    }

    public void setDefaultTagTemplateId(long templateId) {
        preferences.edit().putLong("default_tag_template_id", templateId).apply();
    }

    /**
     * 默认标签模板是否已在云端
     */
    public boolean isTemplateReady() {
        return preferences.getBoolean("tag_template_ready", false);
    }

    // endregion

    // region 网络模式（数据在本地还是在云端）

    /**
     * 同 {@link #getNetwork()}：0 本地数据，1 联网数据
     */
    public int getNetworkMode() {
        return getNetwork();
    }

    /** 单机（本地数据）模式 */
    public boolean isStandalone() {
        return getNetworkMode() == 0;
    }

    public void setNetworkMode(int mode) {
        preferences.edit().putInt("network", mode).apply();
    }

    /**
     * 在线模式（收银界面打开时自动进入，需要联网的功能按在线处理）：0 否，1 是。与网络模式（数据在云端）无关
     */
    public int getOnlineMode() {
        return preferences.getInt("online_mode", 0);
    }

    public boolean isOnlineMode() {
        return getOnlineMode() != 0;
    }

    public void setOnlineMode(boolean online) {
        preferences.edit().putInt("online_mode", online ? 1 : 0).apply();
    }

    /**
     * 进入联网模式的方式：1 自动切换
     */
    public void setOnlineModeType(int type) {
        preferences.edit().putInt("online_mode_type", type).apply();
    }

    /**
     * 数据在本地
     */
    public boolean isLocalMode() {
        return getNetwork() == 0;
    }

    /**
     * 同 {@link #isLocalMode()}
     */
    public boolean isLocalDb() {
        return isLocalMode();
    }

    /**
     * 数据同步方式，与网络模式一致：0 本地数据变更后上传
     */
    public int getSyncMode() {
        return getNetwork();
    }

    /**
     * 库存查询方式，与网络模式一致：0 查询本地
     */
    public int getStockQueryMode() {
        return getNetwork();
    }

    /**
     * 尺码数据来源，与网络模式一致：0 本地，1 云端
     */
    public int getSizeDataSourceType() {
        return getNetwork();
    }

    /**
     * 报表数据来源，与网络模式一致：0 本地数据库，1 云端
     */
    public int getDataSourceType() {
        return getNetwork();
    }

    /**
     * 同 {@link #getDataSourceType()}
     */
    public int getDataSourceMode() {
        return getNetwork();
    }

    /**
     * 数据在云端
     */
    public boolean isServerMode() {
        return getNetwork() != 0;
    }

    /**
     * 报表语句在本地 SQLite 上执行（云端数据库的语句写法不同）
     */
    public boolean isSqlite() {
        return getNetwork() == 0;
    }

    /**
     * 报表自定义时间的跨度有上限
     */
    public boolean hasTimeLimit() {
        return preferences.getBoolean("report_time_limit", true);
    }

    /**
     * 连锁库存（库存变化另记到连锁库存记录）
     */
    public boolean isChainInventoryEnabled() {
        return preferences.getBoolean("chain_inventory_enabled", false);
    }

    /**
     * 报表中显示优惠金额
     */
    public boolean isReportDiscountShown() {
        return preferences.getBoolean("report_discount_shown", false);
    }

    /**
     * 称重单位：秤的读数都换算成千克
     */
    public String getWeightUnit() {
        return "kg";
    }

    /**
     * 库存报表按商品单位换算：0 不换算
     */
    public int getUseProductUnit() {
        return preferences.getInt("use_product_unit", 0);
    }

    /**
     * 店铺账号是否可以升级到联网模式
     */
    public boolean isNetworkModeSupported() {
        return preferences.getBoolean("network_mode_supported", false);
    }

    /**
     * 由云端的店铺设置给出（登录后请求店铺设置时记下）
     */
    public void setNetworkModeSupported(boolean supported) {
        preferences.edit().putBoolean("network_mode_supported", supported).apply();
    }

    public void setNetworkModeUpgraded(boolean upgraded) {
        preferences.edit().putBoolean("network_mode_upgraded", upgraded).apply();
    }

    /**
     * 本地数据变更是否上传到云端
     */
    public boolean isSyncEnabled() {
        return preferences.getBoolean("sync_enabled", true);
    }

    /**
     * 结算前先查询云端库存
     */
    public boolean isQueryServerStockBeforeSettlement() {
        return preferences.getBoolean("query_server_stock_before_settlement", false);
    }

    /**
     * 在后台线程保存订单流水
     */
    public boolean isAsyncOrderSaveEnabled() {
        return preferences.getBoolean("async_order_save_enabled", false);
    }

    // endregion

    // region 店铺与界面

    /**
     * 店铺 ID（整数）
     */
    public int getShopId() {
        try {
            return (int) Long.parseLong(DbCommonMethod.instance.getShopId());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 商品版本号按店铺 ID 计
     */
    public int getVersionShopId() {
        return getShopId();
    }

    /**
     * 商品数量按店铺 ID 计
     */
    public int getCountShopId() {
        return getShopId();
    }

    /**
     * 营业日的起止时间，格式 "HH:MM-HH:MM"
     */
    public String getBusinessDayTime() {
        return preferences.getString("business_day_time", "00:00-23:59");
    }

    /**
     * 收银方式：0 只能扫码，1 扫码或手动输入
     */
    public int getCashRegisterMode() {
        return preferences.getInt("cash_register_mode", 1);
    }

    /**
     * 库存模式：0 成本价按平均成本计算、不能修改，其它值可以修改
     */
    public int getStockMode() {
        return preferences.getInt("stock_mode", 0);
    }

    /**
     * 成本价方式：0 可以输入，1 显示平均成本价、不能输入，3 显示平均成本价、可以输入
     */
    public int getCostPriceMode() {
        return preferences.getInt("cost_price_mode", 0);
    }

    /**
     * 同 {@link #getCostPriceMode()}
     */
    public int getStockPriceType() {
        return getCostPriceMode();
    }

    /**
     * 收银金额的抹零方式：0 不抹零
     */
    public int getRoundingType() {
        return preferences.getInt("rounding_type", 0);
    }

    /**
     * 结算时抹零
     */
    public boolean isRoundingEnabled() {
        return getRoundingType() != 0;
    }

    /**
     * 金额末位只能是 0 或 5 (输入时由 util/DecimalInputFilter 把关)
     */
    public boolean isRoundingToFiveEnabled() {
        return preferences.getBoolean("rounding_to_five", false);
    }

    /**
     * 结算时忽略小额零钱
     */
    public boolean isNeglectSmallChangesEnabled() {
        return preferences.getBoolean("neglect_small_changes", false);
    }

    /**
     * 收款成功后语音播报
     */
    public boolean isVoiceBroadcastEnabled() {
        return preferences.getBoolean("voice_broadcast_enabled", true);
    }

    /**
     * 商品列表显示图片
     */
    public boolean isShowProductImage() {
        return preferences.getBoolean("show_product_image", false);
    }

    /**
     * 同 {@link #isShowProductImage()}
     */
    public boolean isProductImageEnabled() {
        return isShowProductImage();
    }

    /**
     * 收银界面可以打开商品查询面板
     */
    public boolean isRetailQueryProductOpen() {
        return preferences.getBoolean("retail_query_product_open", true);
    }

    /**
     * 商品查询面板显示条码
     */
    public boolean isBarcodeShown() {
        return preferences.getBoolean("barcode_shown", true);
    }

    /**
     * 商品列表末尾显示“新增商品”
     */
    public boolean isProductAddEnabled() {
        return preferences.getBoolean("product_add_enabled", true);
    }

    /**
     * 商品列表为空时显示查询提示
     */
    public boolean isQueryPlaceholderShown() {
        return preferences.getBoolean("query_placeholder_shown", true);
    }

    /**
     * 库存查询显示商品编码
     */
    public boolean hasProductCode() {
        return preferences.getBoolean("has_product_code", true);
    }

    /**
     * 置顶商品的排序方式：1 最近置顶的在前
     */
    public void setProductSortTop(int sortTop) {
        preferences.edit().putInt("product_sort_top", sortTop).apply();
    }

    /**
     * 首次打开时显示操作引导，之后不再显示
     */
    public boolean shouldShowGuide() {
        boolean show = !preferences.getBoolean("guide_shown", false);
        if (show) {
            preferences.edit().putBoolean("guide_shown", true).apply();
        }
        return show;
    }

    public long getLastShownNoticeId() {
        return preferences.getLong("last_shown_notice_id", 0L);
    }

    public void setLastShownNoticeId(String id) {
        preferences.edit().putLong("last_shown_notice_id", parseLong(id)).apply();
    }

    public long getLastShownActivityId() {
        return preferences.getLong("last_shown_activity_id", 0L);
    }

    public void setLastShownActivityId(String id) {
        preferences.edit().putLong("last_shown_activity_id", parseLong(id)).apply();
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    // endregion

    // region 商品

    /**
     * 可以在收银界面新增、修改商品
     */
    public boolean isProductOperationAllowed() {
        return preferences.getBoolean("product_operation_allowed", true);
    }

    /**
     * 同 {@link #isProductOperationAllowed()}
     */
    public boolean canOperateProduct() {
        return isProductOperationAllowed();
    }

    /**
     * 可以在收银界面长按编辑商品
     */
    public boolean isProductEditable() {
        return preferences.getBoolean("product_editable", true);
    }

    /**
     * 同一商品再次加入购物车时另起一行
     */
    public boolean isAddSameProductSeparately() {
        return preferences.getBoolean("add_same_product_separately", false);
    }

    /**
     * 商品属性对话框可以新增属性
     */
    public boolean isAttributeAddEnabled() {
        return preferences.getBoolean("attribute_add_enabled", true);
    }

    /**
     * 允许负库存销售
     */
    public boolean isAllowNegativeStock() {
        return preferences.getBoolean("allow_negative_stock", true);
    }

    public void setAllowNegativeStock(boolean allow) {
        preferences.edit().putBoolean("allow_negative_stock", allow).apply();
    }

    /**
     * 同 {@link #isAllowNegativeStock()}
     */
    public boolean isNegativeStockAllowed() {
        return isAllowNegativeStock();
    }

    /**
     * 下一个自动生成的条码
     */
    public long getAutoBarcode() {
        return preferences.getLong("auto_barcode", 1000L);
    }

    public void setAutoBarcode(long barcode) {
        preferences.edit().putLong("auto_barcode", barcode).apply();
    }

    /**
     * 上一个自动生成的电子秤商品编码
     */
    public int getAutoScaleCode() {
        return preferences.getInt("auto_scale_code", 0);
    }

    public void setAutoScaleCode(int code) {
        preferences.edit().putInt("auto_scale_code", code).apply();
    }

    public void setAutoPlu(int plu) {
        preferences.edit().putInt("auto_plu", plu).apply();
    }

    public void setAutoHotKey(int hotKey) {
        preferences.edit().putInt("auto_hot_key", hotKey).apply();
    }

    /**
     * 新商品条码的上传方式：0 随商品保存，1 单独上传
     */
    public int getBarcodeUploadMode() {
        return preferences.getInt("barcode_upload_mode", 0);
    }

    /**
     * 商品保存方式：0 先存本地再上传，1 直接保存到云端
     */
    public int getProductSaveMode() {
        return preferences.getInt("product_save_mode", 0);
    }

    // endregion

    // region 会员价与积分

    /**
     * 不使用会员价
     */
    public boolean isMemberPriceDisabled() {
        return preferences.getBoolean("member_price_disabled", false);
    }

    /**
     * 会员不参加促销
     */
    public boolean isMemberPromotionExcluded() {
        return preferences.getBoolean("member_promotion_excluded", false);
    }

    /**
     * 同 {@link #isPointEnabled()}
     */
    public boolean isMemberPointEnabled() {
        return isPointEnabled();
    }

    /**
     * 同 {@link #isPointEnabled()}
     */
    public boolean isPointsSettingOn() {
        return isPointEnabled();
    }

    /**
     * 积分抵现规则已开启
     */
    public boolean isPointsRuleOn() {
        return preferences.getBoolean("points_rule_on", true);
    }

    /**
     * 同 {@link #getTemplateId()}
     */
    public long getTagTemplateId() {
        return getTemplateId();
    }

    /**
     * 同 {@link #getTemplateId()}
     */
    public long getDefaultTagTemplateId() {
        return getTemplateId();
    }

    // endregion

    // region 在线支付

    /**
     * 支付宝收款的开通状态：0、1 已开通，-1 未开通
     */
    public int getAlipayAuthStatus() {
        return preferences.getInt("alipay_auth_status", -1);
    }

    /**
     * 微信收款的开通状态：5、8 已开通，-1 未开通
     */
    public int getWechatAuthStatus() {
        return preferences.getInt("wechat_auth_status", -1);
    }

    // endregion

    // region 电子秤

    /**
     * 使用条码秤（解析条码秤打印的条码）
     */
    public boolean isBarcodeScaleEnabled() {
        return preferences.getBoolean("barcode_scale_enabled", false);
    }

    /**
     * 同 {@link #isBarcodeScaleEnabled()}
     */
    public boolean isScaleBarcodeEnabled() {
        return isBarcodeScaleEnabled();
    }

    /**
     * 条码秤的品牌，多个用 "/" 分隔
     */
    public String getBarcodeScaleBrand() {
        return preferences.getString("barcode_scale_brand", "");
    }

    public void setBarcodeScaleBrand(String brand) {
        preferences.edit().putString("barcode_scale_brand", brand).apply();
    }

    /**
     * 同 {@link #getBarcodeScaleBrand()}
     */
    public String getBarcodeScaleType() {
        return getBarcodeScaleBrand();
    }

    public void setBarcodeScaleConfirmed(boolean confirmed) {
        preferences.edit().putBoolean("barcode_scale_confirmed", confirmed).apply();
    }

    /**
     * 条码秤条码的默认格式已写入
     */
    public boolean isBarcodeScaleDefaultApplied() {
        return preferences.getBoolean("barcode_scale_default_applied", false);
    }

    public void setBarcodeScaleDefaultApplied(boolean applied) {
        preferences.edit().putBoolean("barcode_scale_default_applied", applied).apply();
    }

    /**
     * 条码秤条码的格式：d 标志位，s 商品编码，z 重量，e 金额，c 校验位
     */
    public String getScaleCodeFormat() {
        return preferences.getString("scale_code_format", "ddssssseeeeec");
    }

    /**
     * 条码秤条码的标志位（条码开头）
     */
    public String getScaleCodePrefix() {
        return preferences.getString("scale_code_prefix", "20");
    }

    /**
     * 条码中金额的小数位数
     */
    public int getScaleAmountDecimals() {
        return preferences.getInt("scale_amount_decimals", 2);
    }

    /**
     * 条码中重量的小数位数
     */
    public int getScaleWeightDecimals() {
        return preferences.getInt("scale_weight_decimals", 3);
    }

    /**
     * 下发到条码秤的商品范围，为 scale_product_range 数组的下标
     */
    public int getScaleProductRange() {
        return preferences.getInt("scale_product_range", 0);
    }

    public void setScaleProductRange(int range) {
        preferences.edit().putInt("scale_product_range", range).apply();
    }

    /**
     * 使用收银机自带的秤
     */
    public boolean isPosScaleEnabled() {
        return isScaleEnabled();
    }

    public boolean isPosHandScaleEnabled() {
        return preferences.getBoolean("pos_hand_scale_enabled", false);
    }

    /**
     * 使用可通讯（下发商品）的条码秤
     */
    public boolean isCommunicationScaleEnabled() {
        return preferences.getBoolean("communication_scale_enabled", false);
    }

    /**
     * 使用 USB 秤
     */
    public boolean isUsbScaleEnabled() {
        return preferences.getBoolean("usb_scale_enabled", false);
    }

    public void setUsbScaleEnabled(boolean enabled) {
        preferences.edit().putBoolean("usb_scale_enabled", enabled).apply();
    }

    /**
     * 使用串口秤
     */
    public boolean isSerialScaleEnabled() {
        return preferences.getBoolean("serial_scale_enabled", false);
    }

    // endregion

    // region 其它

    /**
     * 商品低于预警库存时弹出提示
     */
    public boolean isStockWarningPromptEnabled() {
        return preferences.getBoolean("stock_warning_prompt", true);
    }

    /**
     * 商品分类可以修改、删除
     */
    public boolean isTypeEditable() {
        return preferences.getBoolean("type_editable", true);
    }

    /**
     * 删除操作写入同步日志，待上传
     */
    public boolean isSyncLogEnabled() {
        return preferences.getBoolean("sync_log_enabled", true);
    }

    /**
     * 称重商品在编辑时不显示“取整”按钮
     */
    public boolean isWeightRoundingButtonHidden() {
        return preferences.getBoolean("weight_rounding_button_hidden", false);
    }

    /**
     * 按重量销售（使用电子秤称重）
     */
    public boolean isWeighingEnabled() {
        return preferences.getBoolean("weighing_enabled", false);
    }

    // endregion

    /**
     * 服装商品编辑时显示“多规格”的操作引导
     */
    public boolean isShowMultiSizeGuide() {
        return preferences.getBoolean("show_multi_size_guide", true);
    }

    public void setShowMultiSizeGuide(boolean show) {
        preferences.edit().putBoolean("show_multi_size_guide", show).apply();
    }

    // 称重设置的开关，见 isBarcodeScaleEnabled、isCommunicationScaleEnabled、isPosScaleEnabled、isPosHandScaleEnabled

    public void setBarcodeScaleEnabled(boolean enabled) {
        preferences.edit().putBoolean("barcode_scale_enabled", enabled).apply();
    }

    public void setCommunicationScaleEnabled(boolean enabled) {
        preferences.edit().putBoolean("communication_scale_enabled", enabled).apply();
    }

    public void setPosScaleEnabled(boolean enabled) {
        preferences.edit().putBoolean("scale_enabled", enabled).apply();
    }

    public void setPosHandScaleEnabled(boolean enabled) {
        preferences.edit().putBoolean("pos_hand_scale_enabled", enabled).apply();
    }

    // 条码秤条码的格式，见 getScaleCodeFormat、getScaleCodePrefix、getScaleAmountDecimals、getScaleWeightDecimals

    public void setScaleCodeFormat(String format) {
        preferences.edit().putString("scale_code_format", format).apply();
    }

    public void setScaleCodePrefix(String prefix) {
        preferences.edit().putString("scale_code_prefix", prefix).apply();
    }

    public void setScaleAmountDecimals(int decimals) {
        preferences.edit().putInt("scale_amount_decimals", decimals).apply();
    }

    public void setScaleWeightDecimals(int decimals) {
        preferences.edit().putInt("scale_weight_decimals", decimals).apply();
    }

    // region 商品管理

    /**
     * 数据模式，与网络模式一致：0 本地数据，1 联网数据（导出商品前先下载常规数据）
     */
    public int getDataMode() {
        return getNetwork();
    }

    /**
     * 商品配对等商品资料的来源，与网络模式一致：0 本地，1 云端
     */
    public int getProductDataMode() {
        return getNetwork();
    }

    /**
     * 收银机编号，按店铺 ID 计
     */
    public int getPosId() {
        return getShopId();
    }

    /**
     * 新建商品的条码是否上传到条码库：-1 还没有选择，0 不上传，1 上传
     */
    public int getBarcodeUploadPath() {
        return preferences.getInt("barcode_upload_path", -1);
    }

    public void setBarcodeUploadPath(int path) {
        preferences.edit().putInt("barcode_upload_path", path).apply();
    }

    /**
     * 餐饮店（零售店为 false）：餐饮店的商品没有会员价
     */
    public boolean isCatering() {
        return preferences.getBoolean("catering", false);
    }

    /**
     * 店铺可以自己新增、修改商品（否则商品资料由总部下发）
     */
    public boolean isAllowOwnDiet() {
        return preferences.getBoolean("allow_own_diet", true);
    }

    /**
     * 可以在收银机上导入商品（否则提示用网页后台导入）
     */
    public boolean isImportAllowed() {
        return preferences.getBoolean("import_allowed", true);
    }

    /**
     * 收服务费（商品设置里的“服务费”）
     */
    public boolean isServiceChargeEnabled() {
        return preferences.getBoolean("service_charge_enabled", false);
    }

    /**
     * 服务费率：订单金额的百分比
     */
    public double getServiceChargeRate() {
        return preferences.getFloat("service_charge_rate", 0f);
    }

    public void setServiceCharge(boolean enabled, double rate) {
        preferences.edit().putBoolean("service_charge_enabled", enabled).putFloat("service_charge_rate", (float) rate).apply();
    }

    // endregion

    // region 收银设置页（setting 包的设置页和它们打开的页面）

    /**
     * 金额小数位数，同时改应用当前使用的小数位数（RootApplication.dbVersion）
     */
    public void setDecimals(int decimals) {
        preferences.edit().putInt("decimals", decimals).apply();
        DbApplication.getInstance().setOldDbVersion(decimals);
    }

    /**
     * 小数位数自动处理（固定为 2 位）
     */
    public boolean isAutoHix() {
        return preferences.getBoolean("auto_hix", false);
    }

    public void setAutoHix(boolean autoHix) {
        preferences.edit().putBoolean("auto_hix", autoHix).apply();
    }

    /**
     * 商品排序，为 pos_mainsetting_product_sort 数组的下标
     */
    public int getProductSort() {
        return preferences.getInt("product_sort", 0);
    }

    public void setProductSort(int sort) {
        preferences.edit().putInt("product_sort", sort).apply();
    }

    public void setCashRegisterMode(int mode) {
        preferences.edit().putInt("cash_register_mode", mode).apply();
    }

    public void setRetailQueryProductOpen(boolean open) {
        preferences.edit().putBoolean("retail_query_product_open", open).apply();
    }

    public boolean isTabletMode() {
        return preferences.getBoolean("tablet_mode", false);
    }

    public void setTabletMode(boolean tabletMode) {
        preferences.edit().putBoolean("tablet_mode", tabletMode).apply();
    }

    /**
     * 商品录入时自动上传条码：1 是，0 否
     */
    public int getBarcodeUpload() {
        return preferences.getInt("barcode_upload", 1);
    }

    public void setBarcodeUpload(int upload) {
        preferences.edit().putInt("barcode_upload", upload).apply();
    }

    /**
     * 统一商品在分店显示
     */
    public boolean isSameProductBranchDisplay() {
        return preferences.getBoolean("same_product_branch_display", false);
    }

    public void setSameProductBranchDisplay(boolean display) {
        preferences.edit().putBoolean("same_product_branch_display", display).apply();
    }

    public void setShowProductImage(boolean show) {
        preferences.edit().putBoolean("show_product_image", show).apply();
    }

    /**
     * 商品一级类别显示的行数
     */
    public int getTypeRows() {
        return preferences.getInt("type_rows", 1);
    }

    public void setTypeRows(int rows) {
        preferences.edit().putInt("type_rows", rows).apply();
    }

    /**
     * 收银主页先选结算方式再结算
     */
    public void setSettlementOrder(boolean settlementOrder) {
        preferences.edit().putBoolean("settlement_order", settlementOrder).apply();
    }

    /**
     * 同 {@link #hasProductCode()}
     */
    public void setProductCodeOpen(boolean open) {
        preferences.edit().putBoolean("has_product_code", open).apply();
    }

    /**
     * 收银时选择商品导购员
     */
    public boolean isShoppingGuideOpen() {
        return preferences.getBoolean("shopping_guide_open", false);
    }

    public void setShoppingGuideOpen(boolean open) {
        preferences.edit().putBoolean("shopping_guide_open", open).apply();
    }

    /**
     * 成本价方式的名称
     */
    public String getCostPriceModeText() {
        String[] names = DbApplication.getAppContext().getResources().getStringArray(R.array.cost_price_mode_names);
        int mode = getCostPriceMode();
        return mode >= 0 && mode < names.length ? names[mode] : "";
    }

    public void setCostPriceMode(int mode) {
        preferences.edit().putInt("cost_price_mode", mode).apply();
    }

    /**
     * 已开启库存盘点（成本价方式改变后不需要再核对库存）
     */
    public boolean isStockInventoryEnabled() {
        return preferences.getBoolean("stock_inventory_enabled", false);
    }

    /**
     * 网络模式改变后要把店铺设置上传到云端
     */
    public void setNeedUploadConfig(boolean need) {
        preferences.edit().putBoolean("need_upload_config", need).apply();
    }

    /**
     * 同 {@link #isVoiceBroadcastEnabled()}
     */
    public void setAmountBroadcastEnabled(boolean enabled) {
        preferences.edit().putBoolean("voice_broadcast_enabled", enabled).apply();
    }

    /**
     * 到账播报时读出收款账户
     */
    public boolean getAccountVoiceEnabled() {
        return preferences.getBoolean("account_voice_enabled", false);
    }

    public void setAmountBroadcastVoiceEnabled(boolean enabled) {
        preferences.edit().putBoolean("account_voice_enabled", enabled).apply();
    }

    /**
     * 同 {@link #getAlipayAuthStatus()}：0 二维码，1 条码，2 记账
     */
    public void setAlipayPayType(int payType) {
        preferences.edit().putInt("alipay_auth_status", payType).apply();
    }

    /**
     * 同 {@link #getWechatAuthStatus()}：5 条码，8 二维码，7 记账
     */
    public void setWechatPayType(int payType) {
        preferences.edit().putInt("wechat_auth_status", payType).apply();
    }

    /**
     * 单据编号模式：按终端编号生成单号
     */
    public boolean isBillNumberModeEnabled() {
        return preferences.getBoolean("bill_number_mode", false);
    }

    public void setBillNumberModeEnabled(boolean enabled) {
        preferences.edit().putBoolean("bill_number_mode", enabled).apply();
    }

    /**
     * 同 {@link #isSoldOutOffShelf()}，返回是否已保存
     */
    public boolean setAutoDropOffSoldOut(boolean enabled) {
        return preferences.edit().putBoolean("sold_out_off_shelf", enabled).commit();
    }

    /**
     * 同 {@link #isSoldOutDelete()}，返回是否已保存
     */
    public boolean setAutoDeleteSoldOut(boolean enabled) {
        return preferences.edit().putBoolean("sold_out_delete", enabled).commit();
    }

    /**
     * 抹零规则，如 {"type": 2}，见 {@link com.ixsalia.entity.NeglectRuleEntity}
     */
    public String getNeglectSmallChangesRule() {
        return preferences.getString("neglect_small_changes_rule", "");
    }

    /**
     * 结算时忽略小额零钱，type 为 {@link com.ixsalia.entity.NeglectRuleEntity} 的规则
     */
    public void setNeglectSmallChanges(boolean enabled, int type) {
        preferences.edit().putBoolean("neglect_small_changes", enabled)
                .putString("neglect_small_changes_rule", "{\"type\": " + type + "}").apply();
    }

    // endregion
}
