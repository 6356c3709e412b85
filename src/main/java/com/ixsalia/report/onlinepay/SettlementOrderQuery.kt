/*
 * Runs as the source of an Observable. It reads the stored order JSON for orderNo and time, has
 * ReportQueryHelper build the result pair from it, logs the result's code and message through
 * VipTempModel, then emits that single pair and completes. The order model is closed even when
 * reading throws.
 */
package com.ixsalia.report.onlinepay

import android.util.Pair
import com.ixsalia.basic.RootApplication
import com.ixsalia.models.OnlinePayModel
import com.ixsalia.models.VipTempModel
import com.ixsalia.report.ReportQueryHelper
import com.ixsalia.util.network.response.NetworkResponse3
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * 补查结算记录：按暂存的单据向服务器查询这笔在线支付的结果，记到本地的支付记录上，
 * 并把结果加在订单支付记录的操作日志 (operationLog) 之后。发出 (查询结果, 本地记录是否已更新)
 */
class SettlementOrderQuery(private val time: Long, private val orderNo: String, private val operationLog: String) :
        ObservableOnSubscribe<Pair<NetworkResponse3, Boolean>> {

    override fun subscribe(emitter: ObservableEmitter<Pair<NetworkResponse3, Boolean>>) {
        val model = OnlinePayModel(RootApplication.getAppContext())
        val json = try {
            model.queryOrderJson(orderNo, time)
        } finally {
            model.close()
        }
        val result = ReportQueryHelper.instance.build(time, orderNo, json)
        VipTempModel(RootApplication.getAppContext()).let {
            // The last two arguments are time minus one day and the current time; for a time of
            // 90,000,000 the first is 3,600,000.
            it.addTransactionLog(orderNo, result.first.code.toString(), result.first.message, time - DAY_MILLIS, System.currentTimeMillis())
            it.close()
        }
        emitter.onNext(result)
        emitter.onComplete()
    }

    companion object {
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}
