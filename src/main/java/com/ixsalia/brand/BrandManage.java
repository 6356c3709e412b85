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
        int merchantType = getInt("merchant_type", MERCHANT_SINGLE);
        return merchantType == MERCHANT_CHAIN || merchantType == MERCHANT_FRANCHISE;
    }
}
