/*
 * Gives a single amount formatter that passes the caller's trimming and grouping flags to
 * CommonUtil.formatDecimal, with RootApplication.dbVersion as the digit count.
 */
package com.ixsalia.util.common

import com.ixsalia.basic.RootApplication
import com.ixsalia.util.CommonUtil

/**
 * 金额文字：按应用的金额小数位数（RootApplication.dbVersion）四舍五入，小数点固定为 '.'。
 */
object AmountFormatter {

    /**
     * @param trimZeros 去掉小数末尾的 0（12.50 -> 12.5）
     * @param grouping  整数部分每三位加逗号（1,234.5）
     */
    @JvmStatic
    fun format(amount: Double, trimZeros: Boolean, grouping: Boolean): String {
        return CommonUtil.formatDecimal(amount, trimZeros, grouping, RootApplication.dbVersion)
    }
}
