package com.ixsalia.util;

import android.content.Context;

import com.ixsalia.basic.RootApplication;

/**
 * 标签、小票上的数字格式化。
 */
public class CommonlyMethod {

    private CommonlyMethod() {
    }

    /**
     * 金额，按应用小数位数。
     *
     * @param trimZeros 去掉小数末尾的 0
     * @param grouping  加千分位逗号
     */
    public static String formatMoney(double amount, boolean trimZeros, boolean grouping) {
        return CommonUtil.formatDecimal(amount, trimZeros, grouping, RootApplication.dbVersion);
    }

    /**
     * 价格，按应用小数位数。context 不为 null 时前面加货币符号。
     */
    public static String formatPrice(Context context, double price, boolean trimZeros, boolean grouping) {
        String text = CommonUtil.formatDecimal(price, trimZeros, grouping, RootApplication.dbVersion);
        return context == null ? text : RootApplication.getCurrencySymbol() + text;
    }

    /** 固定 digits 位小数，如重量 1.500 */
    public static String formatDouble(double value, int digits) {
        return CommonUtil.formatDecimal(value, false, false, digits);
    }
}
