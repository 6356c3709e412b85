package com.ixsalia.util.common

import java.util.regex.Pattern

/**
 * 电话号码校验相关工具类
 */

object PhoneUtil {

    /**
     * common regex for phone number
     */
    private const val PHONE_REGEX = ""

    /**
     * check if the given phone is valid
     */
    @JvmStatic
    fun isValidPhone(phoneNumber: String) =
            Pattern.matches(PHONE_REGEX, phoneNumber)
}
