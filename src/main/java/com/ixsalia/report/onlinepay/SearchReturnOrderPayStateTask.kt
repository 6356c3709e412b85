/*
 * Sets up the online payment poller for refund records of return orders: entity type 4, query type
 * refund, and the refunded and refund-failed texts.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import com.ixsalia.rhodolite.R

/**
 * 退货订单在线退款结果轮询
 */
class SearchReturnOrderPayStateTask(context: Context) : OnlinePayStateTask(context) {
    /** 退货单的退款记录 */
    override val entityType = 4
    override val queryType = "refund"
    override val successText = R.string.onlinepay_state_refunded
    override val failedText = R.string.onlinepay_state_refund_failed
}
