package com.ixsalia.util.common

import com.ixsalia.basic.RootApplication
import com.ixsalia.util.CommonUtil

/**
 * 金额和数字的显示文字
 */
object NumberFormatUtil {

    /** 金额：按应用的小数位数，grouping 时加千分位 */
    @JvmOverloads
    fun formatAmount(value: Double, grouping: Boolean = false): String =
        CommonUtil.formatDecimal(value, false, grouping, RootApplication.dbVersion)

    /** 数字：去掉小数末尾的 0 */
    fun formatNumber(value: Double): String = CommonUtil.formatDecimal(value, true, false, RootApplication.dbVersion)
}
