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
}
