package com.ixsalia.util

import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.main.SettlementSyncTask
import com.ixsalia.report.transactiondetail.ReturnOneCallback

/**
 * Adapts SettlementSyncTask events to the ReturnOneCallback given to
 * RefundOrderHelper.startSettlementPayment. onSettled reports done whatever its success flag,
 * onSyncDone clears the busy flag startSettlementPayment raised, retry shows a hint with no view,
 * and load failures and pending orders are ignored.
 */
class SettlementCallback(private val returnOneCallBack: ReturnOneCallback) : SettlementSyncTask.SettlementCallback {
    override fun onLoadFailed() {}

    override fun onSettled(settementEntity: PosActivitySettementEntity, success: Boolean) {
        returnOneCallBack.onDone()
    }

    override fun onSyncDone() {
        returnOneCallBack.busy = false
    }

    override fun onOrderPending(orderNo: String) {}

    override fun onRetry() {
        returnOneCallBack.onHintView(null)
    }

    override fun onFailed() {
        returnOneCallBack.onFailed()
    }

}
