/*
 * Turns doubles into amount text. Most functions pass to CommonUtil.formatDecimal and fill its
 * digits argument with RootApplication.dbVersion. encode instead applies a fixed two-decimal,
 * comma-grouped pattern.
 */
package com.ixsalia.util.common

import com.ixsalia.basic.RootApplication
import com.ixsalia.util.CommonUtil

/**
 * 金额文字。Java 里经 AmountFormatUtil.Companion 调用。
 */
class AmountFormatUtil {
    /**
     * Only functions marked JvmStatic are also static methods for Java; the others need Companion
     * or instance. The three-argument format inverts isAmount into trimZeros, so amounts keep
     * their trailing zeros while other numbers lose them.
     */
    companion object {
        /** Java 调用 AmountFormatUtil.instance.xxx() 时使用 */
        @JvmField
        val instance = this

        /**
         * @param isAmount 金额按应用的金额小数位数；否则（单数、数量）去掉小数末尾的 0
         */
        fun format(value: Double, isAmount: Boolean, grouping: Boolean): String =
            format(value, !isAmount, grouping, RootApplication.dbVersion)

        /** 同 [encode] */
        fun formatNumber(value: Double): String = encode(value)

        /**
         * 显示用：整数部分每三位加逗号，保留两位小数，例如 1234.5 -> "1,234.50"。
         */
        @JvmStatic
        fun encode(value: Double): String {
            // The pattern always gives two decimals and commas, e.g. 1234567 gives "1,234,567.00";
            // unlike DecimalUtil, no rounding mode is set here.
            return DoubleUtil.DecimalSymbols.createFormat("#,##0.00").format(value)
        }

        /**
         * 输入、计算用：按应用的金额小数位数四舍五入，保留全部小数位，不加千分位，例如 "12.50"。
         */
        @JvmStatic
        fun format(amount: Double): String {
            // trimZeros and grouping are both false, so the text keeps every decimal place and has
            // no commas, which lets it be parsed back.
            return CommonUtil.formatDecimal(amount, false, false, RootApplication.dbVersion)
        }

        /**
         * @param trimZeros 去掉小数末尾的 0
         * @param grouping  整数部分每三位加逗号
         * @param digits    小数位数
         */
        @JvmStatic
        fun format(amount: Double, trimZeros: Boolean, grouping: Boolean, digits: Int): String {
            return CommonUtil.formatDecimal(amount, trimZeros, grouping, digits)
        }

        /**
         * 差额（如抹零的金额），按应用的金额小数位数，例如 -0.34。
         */
        @JvmStatic
        fun formatDifference(difference: Double, trimZeros: Boolean, grouping: Boolean): String {
            return CommonUtil.formatDecimal(difference, trimZeros, grouping, RootApplication.dbVersion)
        }
    }
}
