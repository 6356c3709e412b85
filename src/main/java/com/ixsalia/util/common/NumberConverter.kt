/*
 * Numbers convert directly and null gives 0; any other value is parsed from its toString by
 * ParseUtil.
 */
package com.ixsalia.util.common

import com.ixsalia.util.ParseUtil

/**
 * 把数字或数字文字转成 Double，转换不了（含 null）时为 0。
 */
object NumberConverter {

    @JvmStatic
    fun parseDouble(value: Any?): Double {
        return when (value) {
            null -> 0.0
            is Number -> value.toDouble()
            else -> ParseUtil.parseDouble(value.toString())
        }
    }
}
