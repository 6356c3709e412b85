/*
 * Contract for the detail screen's presenter. It takes an OnlinePayStrategy repository, and most
 * calls receive a Context and an order number with a time. Two calls also carry the current
 * operation log, and two return an OperationResult for a member recharge built from a
 * VipTempEntity.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import com.ixsalia.entity.VipTempEntity
import com.ixsalia.util.OperationResult

/**
 * 在线支付报表详情的Presenter：查询支付状态，补生成充值、结算记录
 */
interface OnlinePayReportPresenter {

    fun setRepository(repository: OnlinePayStrategy)

    fun generateRechargeRecord(mContext: Context, sOrderNo: String, time: Long)

    fun generateSettlementRecord(mContext: Context, sOrderNo: String, time: Long)

    fun checkSettlementOrder(mContext: Context, sOrderNo: String, time: Long, operationLog: String)

    fun checkPayStatus(mContext: Context, sOrderNo: String, monthRecordDate: Long, verify_id: Long)

    fun submitRecharge(mContext: Context, sOrderNo: String, time: Long, operationLog: String)

    fun generateVipRecharge(mContext: Context, vipTempEntity: VipTempEntity): OperationResult

    fun generateVipRechargeRemote(mContext: Context, vipTempEntity: VipTempEntity): OperationResult
}
