/*
 * Sends refund requests and refund-status queries on the RxJava io scheduler, reduces each reply
 * to a response paired with a refund status, and delivers every callback on the main thread
 * through mainHandler. refundPay reports the first reply to the RefundPayListener. refundBranch
 * queries first and sends a refund only when none exists yet. refundDirect reports everything to
 * the status listener. While a refund is still in progress, pollStatus blocks the same io thread
 * and reports the final or uncertain result to the RefundStatusListener.
 */
package com.ixsalia.report.refund

import android.os.Handler
import android.os.Looper
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.server.AppPaths
import com.ixsalia.util.network.response.NetworkResponse3
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * 线上支付退款：向服务器发起退款、查询退款状态。
 * 网络请求在 io 线程执行，结果回到主线程。
 *
 * 接口（表单 POST，带店铺公共参数）：
 * - api/onlinepay/refund：receipt_no 原单号、order_no 退货单号、amount、pay_type_id、source_type、refund_version
 * - api/onlinepay/refund-query：receipt_no、order_no
 * 返回 {"result":true,"data":{"refund_status":1}}，refund_status：1 已退款，0 退款中，-1 退款失败
 */
class RefundExecutor {
    private val requester = NetworkRequester()
    /**
     * Bound to the main looper, so everything passed to post runs on the main thread no matter
     * which thread posts it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 直接发起退款；处理中的退款再查询几次状态
     */
    fun refundPay(params: RefundParams, payListener: RefundPayListener, statusListener: RefundStatusListener) {
        Schedulers.io().scheduleDirect {
            val result = requestRefund(params.receiptNo, params.payTypeId, params.amount, params.orderNo, params.sourceType, params.version)
            dispatchPayResult(params, result, payListener, statusListener)
        }
    }

    /**
     * 先查询该退货单是否已发起过退款：已有结果时直接回调，没有时再发起退款
     */
    fun refundBranch(params: RefundParams, payListener: RefundPayListener, statusListener: RefundStatusListener) {
        Schedulers.io().scheduleDirect {
            // A status of 1 or 0 means a refund for this return order already exists, so no second
            // refund is sent; -1, a failed query or any other value leads to a new request.
            val query = queryStatus(params.receiptNo, params.orderNo)
            when (query.second) {
                // An existing completed refund is reported to the status listener, not the pay
                // listener.
                STATUS_DONE -> post { statusListener.onRefundCompleted(query.first) }
                STATUS_REFUNDING -> pollStatus(params.receiptNo, params.orderNo, statusListener)
                else -> {
                    val result = requestRefund(params.receiptNo, params.payTypeId, params.amount, params.orderNo, params.sourceType, params.version)
                    dispatchPayResult(params, result, payListener, statusListener)
                }
            }
        }
    }

    /**
     * 不经过退款单，直接按金额退款，结果只经状态回调返回
     */
    fun refundDirect(receiptNo: String, payTypeId: Int, amount: Double, orderNo: String, sourceType: Int, statusListener: RefundStatusListener) {
        Schedulers.io().scheduleDirect {
            // The refund version is fixed at 2 here, while refundPay and refundBranch pass
            // params.version.
            val result = requestRefund(receiptNo, payTypeId, amount, orderNo, sourceType, 2)
            // Any status other than 1 or 0, including -1 from a failed request, is reported as a
            // failure.
            when (result.second) {
                STATUS_DONE -> post { statusListener.onRefundCompleted(result.first) }
                STATUS_REFUNDING -> pollStatus(receiptNo, orderNo, statusListener)
                else -> post { statusListener.onRefundFailed(result.first) }
            }
        }
    }

    private fun dispatchPayResult(params: RefundParams, result: Pair<NetworkResponse3, Int>, payListener: RefundPayListener, statusListener: RefundStatusListener) {
        when (result.second) {
            STATUS_DONE -> post { payListener.onRefundCompleted(result.first) }
            // The pay listener hears about the pending state first; polling then continues on this
            // io thread, and its outcome goes only to the status listener.
            STATUS_REFUNDING -> {
                post { payListener.onRefunding(result.first) }
                pollStatus(params.receiptNo, params.orderNo, statusListener)
            }
            else -> post { payListener.onRefundFailed(result.first) }
        }
    }

    /**
     * 退款处理中时每隔两秒查询一次，最多查询 POLL_TIMES 次；仍无结果时交给收银员确认
     */
    private fun pollStatus(receiptNo: String, orderNo: String, statusListener: RefundStatusListener) {
        // Used only if the loop ends before any query is made, which happens when the first sleep
        // is interrupted.
        var last = NetworkResponse3(false, 0, "")
        for (i in 0 until POLL_TIMES) {
            try {
                // Each round waits before it queries, so the first query comes two seconds after
                // the refund reply and three rounds take at least six seconds.
                Thread.sleep(POLL_INTERVAL)
            } catch (e: InterruptedException) {
                // An interrupt stops polling early and goes on to the uncertain report with the
                // last response seen.
                break
            }
            val query = queryStatus(receiptNo, orderNo)
            last = query.first
            // Status 0 and any unrecognized value keep the loop going.
            when (query.second) {
                STATUS_DONE -> {
                    post { statusListener.onRefundCompleted(query.first) }
                    return
                }
                STATUS_FAILED -> {
                    post { statusListener.onRefundFailed(query.first) }
                    return
                }
            }
        }
        val uncertain = last
        // Reached when no query settled the refund; chain is passed as true to ask for cashier
        // confirmation.
        post { statusListener.onRefundingWithFlag(uncertain, true) }
    }

    private fun requestRefund(receiptNo: String, payTypeId: Int, amount: Double, orderNo: String, sourceType: Int, version: Int): Pair<NetworkResponse3, Int> {
        val params = HashMap<String, Any>()
        params["receipt_no"] = receiptNo
        params["order_no"] = orderNo
        params["amount"] = amount
        params["pay_type_id"] = payTypeId
        params["source_type"] = sourceType
        params["refund_version"] = version
        // The request returns its response directly, so it blocks the calling io thread until the
        // server replies or the request fails.
        val response = requester.request(requester.buildParams(params), AppPaths.baseUrl + "/api/onlinepay/refund", 1)
        return parse(response)
    }

    private fun queryStatus(receiptNo: String, orderNo: String): Pair<NetworkResponse3, Int> {
        val params = HashMap<String, Any>()
        params["receipt_no"] = receiptNo
        params["order_no"] = orderNo
        val response = requester.request(requester.buildParams(params), AppPaths.baseUrl + "/api/onlinepay/refund-query", 1)
        return parse(response)
    }

    /**
     * 解析服务器应答：返回给回调的应答中 message 为服务器的提示语；网络失败、result 为 false 都算退款失败
     */
    private fun parse(response: NetworkResponse3): Pair<NetworkResponse3, Int> {
        // A transport failure keeps response.code but drops any message, and it counts as a refund
        // failure.
        if (!response.isSuccess) {
            return Pair(NetworkResponse3(false, response.code, ""), STATUS_FAILED)
        }
        return try {
            val json = JSONObject(response.body)
            val message = json.optString("message", "")
            if (!json.optBoolean("result", false)) {
                // When result is false, the code becomes msg_no if present, otherwise the original
                // code.
                Pair(NetworkResponse3(false, json.optInt("msg_no", response.code), message), STATUS_FAILED)
            } else {
                // A missing data object or refund_status defaults to -1; for example,
                // {"result":true,"data":{"refund_status":0}} gives status 0 with isSuccess false.
                val status = json.optJSONObject("data")?.optInt("refund_status", STATUS_FAILED) ?: STATUS_FAILED
                Pair(NetworkResponse3(status == STATUS_DONE, response.code, message), status)
            }
        } catch (e: Exception) {
            // A body that is not valid JSON is treated the same as a transport failure.
            Pair(NetworkResponse3(false, response.code, ""), STATUS_FAILED)
        }
    }

    private fun post(action: () -> Unit) {
        mainHandler.post { action() }
    }

    companion object {
        private const val STATUS_DONE = 1
        private const val STATUS_REFUNDING = 0
        private const val STATUS_FAILED = -1
        private const val POLL_TIMES = 3
        private const val POLL_INTERVAL = 2000L
    }
}
