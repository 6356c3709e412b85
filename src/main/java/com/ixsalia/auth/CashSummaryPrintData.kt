/*
 * Holds the data for a cash summary receipt as plain values: the query filters plus the order,
 * item and payment sections. ReportQueryParams maps its cashierType text to a label from the
 * report_cashier_types array. When that text is not a number it uses index 0, so "2" picks the
 * third label and "x" picks the first.
 */
package com.ixsalia.auth

import android.util.Pair
import com.ixsalia.basic.RootApplication
import com.ixsalia.report.models.CashSummaryItem
import com.ixsalia.report.models.cashsummaryreport.CashSummaryOrderEntity
import com.ixsalia.rhodolite.R

/**
 * 收银汇总小票的内容：查询条件、销售、收款和会员四部分
 */
class CashSummaryPrintData(
    val queryParams: ReportQueryParams,
    val orderSection: OrderSection,
    val itemSection: ItemSection,
    val paymentSection: PaymentSection
) {
    /**
     * @param cashierType 收银类型：0 全部，1 店内收银，2 充值收银
     */
    class ReportQueryParams(
        @JvmField val beginTime: Long,
        @JvmField val endTime: Long,
        @JvmField val userId: Long,
        @JvmField val userName: String,
        val minAmount: Double,
        val maxAmount: Double,
        val payType: String?,
        val clientType: String,
        val cashierType: String,
        val orderType: String
    ) {
        /** 只统计充值 */
        fun isChargeOnly() = cashierType == "2"

        /** 收银类型的文字 */
        fun getChargeOrConsumeDesc(): String =
            RootApplication.getInstance().resources.getStringArray(R.array.report_cashier_types)[cashierType.toIntOrNull() ?: 0]
    }

    class OrderSection @JvmOverloads constructor(
        val title: String,
        val orderSourceMap: HashMap<Int, CashSummaryOrderEntity>,
        val qtySum: Int,
        val orderCount: Int,
        val totalSales: Double,
        val totalDiscount: Double = 0.0
    )

    class ItemSection(val title: String, val items: List<CashSummaryItem>, val allCashiers: Boolean)

    /**
     * Each Pair holds a text and an amount, kept in list order.
     */
    class PaymentSection(val title: String, val amounts: List<Pair<String, Double>>)
}
