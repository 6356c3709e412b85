package com.ixsalia.commission

import java.io.Serializable

/**
 * 时效
 */
data class ValidateTime(
    val startTime: Long = 0L,
    val endTime: Long = 0L,
) : Serializable
