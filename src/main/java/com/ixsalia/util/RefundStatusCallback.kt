/*
 * Receives refund status events for whichever refund path RefundOrderHelper.refundOnlinePay takes,
 * since one instance is passed to both refundPay and refundBranch. Each event is forwarded to the
 * caller's RefundCallBack, then the matching message and code (4 in progress, 5 completed, -8
 * failed) are written to the OnlinePayTempEntity row keyed by refundParams.receiptNo. The chain
 * flag of onRefundingWithFlag reaches only the caller and does not change what is stored.
 */
package com.ixsalia.util

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.entity.OnlinePayTempEntity
import com.ixsalia.report.refund.RefundCallBack
import com.ixsalia.report.refund.RefundParams
import com.ixsalia.report.refund.RefundStatusListener
import com.ixsalia.util.network.response.NetworkResponse3

class RefundStatusCallback(private val refundCallBack: RefundCallBack, private val onlinePayTempEntity: OnlinePayTempEntity<*>, private val refundParams: RefundParams) : RefundStatusListener {
    override fun onRefundingWithFlag(response: NetworkResponse3, chain: Boolean) {
        refundCallBack.onRefundingWithFlag(response, chain)
        val result = RootApplication.getAppResources().getString(R.string.takeout_refunding)
        RefundOrderHelper.updateOnlinePayStatus(onlinePayTempEntity, result, 4, refundParams.receiptNo)
    }

    override fun onRefundCompleted(response: NetworkResponse3) {
        refundCallBack.onRefundCompleted(response)
        val result = RootApplication.getAppResources().getString(R.string.pos_refund_pay_complete)
        RefundOrderHelper.updateOnlinePayStatus(onlinePayTempEntity, result, 5, refundParams.receiptNo)
    }

    override fun onRefundFailed(response: NetworkResponse3) {
        refundCallBack.onRefundFailed(response)
        val result = RootApplication.getAppResources().getString(R.string.pos_refund_pay_fail)
        RefundOrderHelper.updateOnlinePayStatus(onlinePayTempEntity, result, -8, refundParams.receiptNo)
    }
}
