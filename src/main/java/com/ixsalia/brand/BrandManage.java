/*
 * Reads stored brand and merchant-type flags through the inherited preference getters, from one
 * lazily created shared instance. isBrandShop and isChainBrand both read the merchant_type key,
 * and each boolean flag is false when nothing is stored.
 */
package com.ixsalia.brand;

import android.content.Context;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.preference.DbPreferenceManager;

/**
 * 店铺的经营类型（单店、直营连锁、加盟），取自登录后云端返回的 merchantType
 */
public class BrandManage extends DbPreferenceManager {
    /** 单店 */
    public static final int MERCHANT_SINGLE = 1;
    /** 直营连锁 */
    public static final int MERCHANT_CHAIN = 2;
    /** 加盟 */
    public static final int MERCHANT_FRANCHISE = 3;

    private static volatile BrandManage instance;

    private BrandManage(Context context) {
        super(context);
    }

    public static BrandManage getInstance() {
        // Uses double-checked locking; the volatile field stops another thread from seeing an
        // instance that is only partly constructed.
        if (instance == null) {
            synchronized (BrandManage.class) {
                if (instance == null) {
                    instance = new BrandManage(RootApplication.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * 是否品牌店：直营连锁或加盟店
     */
    public boolean isBrandShop() {
        // A missing value counts as a single store, so isBrandShop is false until a type is
        // stored; an unknown value such as 4 is not a brand shop either.
        int merchantType = getInt("merchant_type", MERCHANT_SINGLE);
        return merchantType == MERCHANT_CHAIN || merchantType == MERCHANT_FRANCHISE;
    }

    /**
     * 直营连锁店
     */
    public boolean isChainBrand() {
        return getInt("merchant_type", MERCHANT_SINGLE) == MERCHANT_CHAIN;
    }

    /**
     * 代理商自有品牌：隐藏技术支持，显示帮助和系统桌面入口
     */
    public boolean isAdminBrand() {
        return getBoolean("brand_admin", false);
    }

    /**
     * 特殊品牌：扫码收款最低 0.02 元，只能取消
     */
    public boolean isSpecialBrand() {
        return getBoolean("brand_special", false);
    }

    /**
     * 品牌关闭了收款语音播报
     */
    public boolean isVoiceDisabled() {
        return getBoolean("brand_voice_disabled", false);
    }

    /**
     * 品牌要求商品名称不超过 15 个字
     */
    public boolean isNameLengthLimited() {
        return getBoolean("brand_name_length_limited", false);
    }
}
