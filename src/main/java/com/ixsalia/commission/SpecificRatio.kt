/*
 * Holds one commission tier: its id, level, sale amount and ratio, kept as strings.
 */
package com.ixsalia.commission

import java.io.Serializable

data class SpecificRatio(
    val id: Long = -1L,
    val level: Int = -1,
    /**
     * 销售金额
     */
    val amount: String = "",

    /**
     * 佣金比例
     */
    val ratio: String = ""
) : Serializable
