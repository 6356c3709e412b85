package com.ixsalia.util.common

/**
 * 金额显示编码：整数部分每三位加逗号，保留两位小数，例如 1234.5 -> "1,234.50"。
 */
object Base64Encoder {
    fun encode(value: Double): String {
        return DoubleUtil.DecimalSymbols.createFormat("#,##0.00").format(value)
    }
}
