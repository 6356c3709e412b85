/*
 * Maps between the stored percentage and the shown value according to the current language.
 */
package com.ixsalia.db.discount;

import com.ixsalia.basic.RootApplication;

/**
 * 折扣的保存值（百分比，如 85）与显示值互换：中文界面（登录时选的语言，默认中文）相同（85 即八五折），
 * 其他语言显示减免的百分比（85 显示为 15，即 15% off）；两个方向是同一个换算
 */
public class DiscountConverter {
    private DiscountConverter() {
    }

    public static double convert(double discount) {
        // The language is read on every call, so a change of login language applies at once.
        // Outside Chinese, 85 becomes 15.
        return "zh".equals(RootApplication.getDbHelper().getLanguage()) ? discount : 100 - discount;
    }
}
