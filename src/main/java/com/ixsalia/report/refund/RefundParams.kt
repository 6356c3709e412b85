package com.ixsalia.report.refund

/**
 * 一次退款所需的参数
 *
 * @param receiptNo 原销售单号
 * @param orderNo 退货单号
 * @param amount 退款金额
 * @param payTypeId 原支付方式
 * @param sourceType 订单来源
 * @param version 退款接口版本
 */
data class RefundParams(
    val receiptNo: String,
    val orderNo: String,
    val amount: Double,
    val payTypeId: Int,
    val sourceType: Int,
    val version: Int
)
