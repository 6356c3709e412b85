package com.ixsalia.util.common

/**
 * 数字解析。
 */
object NumberUtil {
    /**
     * 取文字开头的数字部分解析，例如版本名 "3.12.1" -> 3.12；没有数字时为 0。
     */
    fun parseDouble(text: String?): Double {
        if (text == null) {
            return 0.0
        }
        val match = Regex("^\\s*[-+]?\\d*\\.?\\d+").find(text) ?: return 0.0
        return match.value.trim().toDoubleOrNull() ?: 0.0
    }
}
