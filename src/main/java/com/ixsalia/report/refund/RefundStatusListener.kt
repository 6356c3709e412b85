/*
 * Receives the results of refund status queries: completed, failed, or still in progress with a
 * flag that asks for cashier confirmation.
 */
package com.ixsalia.report.refund

import com.ixsalia.util.network.response.NetworkResponse3

/**
 * 查询退款状态的结果
 */
interface RefundStatusListener {
    /** 仍在退款中；chain 为 true 时需要收银员确认结果 */
    fun onRefundingWithFlag(response: NetworkResponse3, chain: Boolean)

    fun onRefundCompleted(response: NetworkResponse3)

    fun onRefundFailed(response: NetworkResponse3)
}
