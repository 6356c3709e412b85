/*
 * Base callback for a return settlement. It reports progress through busy and the outcome through
 * onComplete, onCancel and onFinished. Every assignment to busy calls onLoading, even when the
 * value does not change. showNetworkError and onHintView show a toast when they have text, then
 * cancel.
 */
package com.ixsalia.report.transactiondetail

import com.ixsalia.basic.RootApplication
import com.ixsalia.main.SettlementSyncTask
import com.ixsalia.util.common.ToastUtil

/**
 * 退货结算（线上退款后再生成退货单）的回调。busy 表示结算正在进行，改变时回调 onLoading。
 */
abstract class ReturnOneCallback {
    var busy: Boolean = false
        set(value) {
            field = value
            onLoading(value)
        }

    abstract fun onLoading(isLoading: Boolean)

    /** 退货单已生成 */
    abstract fun onComplete()

    /** 本次结算放弃（网络不可用、需要重试） */
    abstract fun onCancel()

    /** 结算任务已建立 */
    open fun onStart(task: SettlementSyncTask) {}

    /** 结算结束（成功或失败） */
    abstract fun onFinished()

    fun showNetworkError() {
        ToastUtil.showToast(RootApplication.getInstance().getString(com.ixsalia.db.R.string.please_check_network))
        onCancel()
    }

    fun onDone() {
        onComplete()
        onFinished()
    }

    /**
     * 结算需要重试；hint 为要提示的内容，可为空
     */
    fun onHintView(hint: Any?) {
        if (hint != null) {
            ToastUtil.showToast(hint.toString())
        }
        onCancel()
    }

    /**
     * Clears busy, which fires onLoading(false), before it reports that the settlement has
     * finished.
     */
    fun onFailed() {
        busy = false
        onFinished()
    }
}
