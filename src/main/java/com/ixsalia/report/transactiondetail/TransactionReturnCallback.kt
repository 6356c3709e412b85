/*
 * Receives the outcome of a whole-order return. Assigning busy stores the flag and immediately
 * reports it through onLoading.
 */
package com.ixsalia.report.transactiondetail

/**
 * 整单退货（{@link ReturnOrderTask}）的回调。busy 表示退货正在进行，改变时回调 onLoading。
 */
abstract class TransactionReturnCallback {
    /**
     * The setter calls onLoading on every assignment, even when the value does not change.
     */
    var busy: Boolean = false
        set(value) {
            field = value
            onLoading(value)
        }

    /** 退货成功或失败；成功时 message 为退货的商品行数 */
    abstract fun onResult(isSuccess: Boolean, message: String)

    /** 网络不可用，退货未进行 */
    abstract fun onNoNetwork()

    abstract fun onLoading(isLoading: Boolean)

    fun showNetworkError() {
        onNoNetwork()
    }
}
