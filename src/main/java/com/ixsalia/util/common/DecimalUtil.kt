/*
 * Formats with a fixed "0.00" pattern and HALF_UP rounding, so the result always has exactly two
 * decimals and no grouping.
 */
package com.ixsalia.util.common

import java.math.RoundingMode

/**
 * 金额保留两位小数（四舍五入），不加千分位，结果可以再解析回数字，例如 12.345 -> "12.35"。
 */
object DecimalUtil {
    fun format(value: Double): String {
        val format = DoubleUtil.DecimalSymbols.createFormat("0.00")
        format.roundingMode = RoundingMode.HALF_UP
        return format.format(value)
    }
}
