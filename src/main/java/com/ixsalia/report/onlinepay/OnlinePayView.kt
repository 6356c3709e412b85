/*
 * Callbacks a presenter drives on the online report screen: loading state, messages, order state
 * displays, views for regenerating a recharge or settlement record, and reloading the operation
 * log for an order.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import com.ixsalia.entity.VipTempEntity

/**
 * 在线上报记录页面
 */
interface OnlinePayView {

    fun setPresenter(onlinePayPresenter: OnlinePayReportPresenter)

    fun showLoading(isLoading: Boolean)

    fun showMessage(message: String)

    fun showSettlementOrderState(context: Context, merchantOrderNo: String, orderId: Long, errorCode: Long, isStop: Boolean, whereTo: Boolean)

    fun showState(context: Context, merchantOrderNo: String, orderId: Long, errorCode: Long, isError: Boolean)

    fun showGenerateThisRechargeRecordView(vipTempEntity: VipTempEntity, merchantOrderNo: String, orderId: Long)

    fun showGenerateThisSettlementRecordView(merchantOrderNo: String, errorMsg: String, paramId: Long)

    fun reloadOperationLog(orderId: String, errorCode: Long)
}
