package com.ixsalia.util;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 收银计算用的公用方法。
 */
public class PosUtil {
    /** “全部”分类的 id：促销适用分类为它时，所有分类的商品都适用 */
    public static final long ALL_TYPE_ID = 500000L;

    private PosUtil() {
    }

    public static boolean isZero(double value) {
        return CommonUtil.isZero(value);
    }

    /**
     * 按应用设置的小数位数四舍五入。
     */
    public static double round(double value) {
        return BigDecimal.valueOf(value).setScale(Math.max(RootApplication.dbVersion, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 当前会员价方案的编码（会员模式）。
     */
    public static String getVipPriceCode() {
        return String.valueOf(LQKConfiguration.getInstance().getVipMode());
    }

    /**
     * 分类 id 不同时，促销的适用分类是否仍包含商品的分类：适用分类为“全部”时包含所有商品。
     * 各会员价方案（vipPriceCode）的分类匹配规则相同。
     */
    public static boolean isTypeMatch(long fitTypeId, long productTypeId, String vipPriceCode) {
        return fitTypeId == ALL_TYPE_ID;
    }
}
