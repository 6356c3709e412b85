/*
 * Relays the outcome of the refund path that RefundOrderHelper.refundOnlinePay starts through
 * refundPay when needQueryAli is false. Each event goes first to the caller's RefundCallBack, then
 * a localized message and status code are written to the OnlinePayTempEntity row through
 * updateOnlinePayStatus, keyed by refundParams.receiptNo. Failure writes -8, completion 5 and
 * in-progress 4, matching RefundPayBranchCallback.
 */
package com.ixsalia.util

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.entity.OnlinePayTempEntity
import com.ixsalia.report.refund.RefundCallBack
import com.ixsalia.report.refund.RefundParams
import com.ixsalia.report.refund.RefundPayListener
import com.ixsalia.util.network.response.NetworkResponse3

class RefundPayCallback(private val refundCallBack: RefundCallBack, private val onlinePayTempEntity: OnlinePayTempEntity<*>, private val refundParams: RefundParams) : RefundPayListener {
    override fun onRefundFailed(response: NetworkResponse3) {
        // refundCallBack is notified before the row is updated, so an exception thrown there skips
        // the status write.
        refundCallBack.onRefundFailed(response)
        val result = RootApplication.getAppResources().getString(R.string.pos_refund_pay_fail)
        RefundOrderHelper.updateOnlinePayStatus(onlinePayTempEntity, result, -8, refundParams.receiptNo)
    }

    override fun onRefundCompleted(response: NetworkResponse3) {
        refundCallBack.onRefundCompleted(response)
        val result = RootApplication.getAppResources().getString(R.string.pos_refund_pay_complete)
        RefundOrderHelper.updateOnlinePayStatus(onlinePayTempEntity, result, 5, refundParams.receiptNo)
    }

    override fun onRefunding(response: NetworkResponse3) {
        refundCallBack.onRefunding(response)
        val result = RootApplication.getAppResources().getString(R.string.takeout_refunding)
        RefundOrderHelper.updateOnlinePayStatus(onlinePayTempEntity, result, 4, refundParams.receiptNo)
    }
}
