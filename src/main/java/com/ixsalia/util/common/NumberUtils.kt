/*
 * Removes every comma and the surrounding whitespace before parsing, so "1,234.5 " gives 1234.5.
 * parseDouble throws on bad text; parseDoubleOrZero gives 0.
 */
package com.ixsalia.util.common

/**
 * 金额文字解析。
 */
object NumberUtils {

    /**
     * 严格解析（可带千分位逗号和首尾空白），不是数字时抛出 NumberFormatException。
     */
    @JvmStatic
    fun parseDouble(text: String): Double = text.replace(",", "").trim().toDouble()

    /** 不是数字（含 null）时为 0 */
    @JvmStatic
    fun parseDoubleOrZero(text: String?): Double {
        if (text == null) {
            return 0.0
        }
        return text.replace(",", "").trim().toDoubleOrNull() ?: 0.0
    }
}
