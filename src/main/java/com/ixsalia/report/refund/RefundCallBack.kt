package com.ixsalia.report.refund

import com.ixsalia.util.network.response.NetworkResponse3

/**
 * 线上支付退款的结果回调，在主线程回调
 */
interface RefundCallBack {
    /** 退款失败 */
    fun onRefundFailed(response: NetworkResponse3)

    /** 退款完成 */
    fun onRefundCompleted(response: NetworkResponse3)

    /** 退款处理中 */
    fun onRefunding(response: NetworkResponse3)

    /**
     * 查询退款状态后仍在处理中；chain 为 true 表示结果来自扫码枪等需要收银员确认的渠道
     */
    fun onRefundingWithFlag(response: NetworkResponse3, chain: Boolean)
}
