/*
 * Sets up the online payment poller for settlement orders: entity type 0, query type pay, and the
 * paid and pay-failed status texts.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import com.ixsalia.rhodolite.R

/**
 * 结算订单在线支付结果轮询
 */
class SearchOrderPayStateTask(context: Context) : OnlinePayStateTask(context) {
    /** 结算单 */
    override val entityType = 0
    override val queryType = "pay"
    override val successText = R.string.onlinepay_state_paid
    override val failedText = R.string.onlinepay_state_pay_failed
}
