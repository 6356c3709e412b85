/*
 * Holds a product bought as a count of uses; @JvmOverloads lets Java callers omit perFee and
 * purchaseTimes, while the left and total counts stay mutable.
 */
package com.ixsalia.db.entity

import java.io.Serializable
import java.util.ArrayList

data class PurchaseTimesProductEntity @JvmOverloads constructor(
        val id: Long,
        var nLeftTimes: Int,
        val nProductID: Long,
        var nTotalTimes: Int,
        /**
         * 商品名称
         */
        val name: String,
        /**
         * 单次购买金额
         */
        val perFee: Double = 0.0,
        var purchaseTimes: ArrayList<Any>? = null
) : Serializable
