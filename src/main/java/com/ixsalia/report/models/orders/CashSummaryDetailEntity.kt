package com.ixsalia.report.models.orders

import com.ixsalia.report.models.CashSummaryItem
import com.ixsalia.report.models.cashsummaryreport.CashSummaryDetail

/**
 * 现金汇总明细数据
 */
data class CashSummaryDetailEntity(val item: ArrayList<CashSummaryItem>?,
                                   val doubles: DoubleArray?,
                                   val cashSummaryModel: CashSummaryDetail?)
