package com.ixsalia.entity

import java.io.Serializable

/**
 * 订单类型（订单来源），报表按它筛选；orderId 小于 0 表示全部
 */
open class OrderTypeEntity(val orderId: Long, val orderName: String) : Serializable
