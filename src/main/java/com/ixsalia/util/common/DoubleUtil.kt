/*
 * Number helpers: an epsilon test for zero amounts, and a shared symbol set that pins '.' as the
 * decimal separator for DecimalFormat.
 */
package com.ixsalia.util.common

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * 数字处理工具
 *
 */
object DoubleUtil {

    /**
     * 金额是否为零，忽略浮点误差
     */
    @JvmStatic
    fun isZero(value: Double): Boolean = Math.abs(value) < 0.000001
    /**
     * 固定使用 '.' 作为小数点的格式化符号，不受系统区域设置影响
     */
    object DecimalSymbols {
        @JvmField
        val instance = this

        /**
         * Built on first use, then reused by every createFormat call.
         */
        val symbols: DecimalFormatSymbols by lazy {
            DecimalFormatSymbols(Locale.US).apply {
                decimalSeparator = '.'
            }
        }
        fun createFormat(pattern: String): DecimalFormat = DecimalFormat(pattern, symbols)
    }
}
