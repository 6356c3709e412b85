/*
 * Receives return outcomes; DeleteOrderOrReturnAllRunnable calls only onResult, passing a count or
 * an error text.
 */
package com.ixsalia.report.transactiondetail

interface TransactionReturnCallBack {

    // 退货成功或失败
    fun onResult(isSuccess:Boolean,message:String)

    fun onFinish(isShowTip:Boolean)

    fun onCancel()
}
