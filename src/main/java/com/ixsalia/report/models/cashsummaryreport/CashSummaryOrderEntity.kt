/*
 * Extends OrderTypeEntity with an order source's display string, tag flag and a mutable sum amount
 * that starts at 0.0.
 */
package com.ixsalia.report.models.cashsummaryreport

import com.ixsalia.entity.OrderTypeEntity

class CashSummaryOrderEntity(val orderSourceID: Long, val orderSourceName: String, val orderSourceStr: String, val isTag: Boolean, var orderSourceSumAmount: Double = 0.0) : OrderTypeEntity(orderSourceID, orderSourceName)
