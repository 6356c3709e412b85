package com.ixsalia.util.compat

/**
 * 参数非空检查，为 null 时抛出 NullPointerException。
 */
object NullCheck {
    fun <T> checkNotNull(value: T?): T {
        return value ?: throw NullPointerException()
    }
}
