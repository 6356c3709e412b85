/*
 * Both functions pass the text unchanged to ParseUtil, so every parsing rule lives there.
 */
package com.ixsalia.util.common

import com.ixsalia.util.ParseUtil

/**
 * 数字文字解析，可带千分位逗号，转换不了（含 null）时为 0。
 */
object NumberParser {

    /** 带小数的取整数部分，如 "12.0" 为 12 */
    @JvmStatic
    fun parseLong(text: String?): Long = ParseUtil.parseLong(text)

    @JvmStatic
    fun parseDouble(text: String?): Double = ParseUtil.parseDouble(text)
}
