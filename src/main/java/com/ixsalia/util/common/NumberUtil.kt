/*
 * Number helpers: a lenient leading-number parser, a zero test through CommonUtil, two-place
 * HALF_UP rounding and parity checks.
 */
package com.ixsalia.util.common

import com.ixsalia.util.CommonUtil
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 数字解析和判断。
 */
object NumberUtil {

    /** Java 调用 NumberUtil.instance.xxx() 时使用 */
    @JvmField
    val instance: NumberUtil = this

    /**
     * 取文字开头的数字部分解析，例如版本名 "3.12.1" -> 3.12；没有数字时为 0。
     */
    fun parseDouble(text: String?): Double {
        if (text == null) {
            return 0.0
        }
        // Only the leading match counts: "3.12.1" stops at 3.12 and " -5abc" gives -5, while text
        // that starts with a letter gives 0.
        val match = Regex("^\\s*[-+]?\\d*\\.?\\d+").find(text) ?: return 0.0
        return match.value.trim().toDoubleOrNull() ?: 0.0
    }

    /** 与 0 的差小于 0.000001 */
    fun isZero(value: Double): Boolean = CommonUtil.isZero(value)

    /**
     * 四舍五入到两位小数；value 不是有限数（NaN、无穷大）时返回 defaultValue。
     */
    fun round(value: Double, defaultValue: Double): Double {
        if (value.isNaN() || value.isInfinite()) {
            return defaultValue
        }
        // valueOf works from the double's shortest decimal text, so 2.675 rounds up to 2.68.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    fun isOdd(value: Int): Boolean = value % 2 != 0

    fun isEven(value: Int): Boolean = value % 2 == 0
}
