/*
 * Receives the reply to the initial refund request, split into failed, completed and still in
 * progress.
 */
package com.ixsalia.report.refund

import com.ixsalia.util.network.response.NetworkResponse3

/**
 * 发起退款请求的结果
 */
interface RefundPayListener {
    fun onRefundFailed(response: NetworkResponse3)

    fun onRefundCompleted(response: NetworkResponse3)

    fun onRefunding(response: NetworkResponse3)
}
