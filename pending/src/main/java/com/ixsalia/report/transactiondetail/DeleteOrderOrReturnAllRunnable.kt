/*
 * Runs a whole-order return or cancellation on the calling thread, with every local write made
 * between OrderDeleteHelper's beginTransaction and endTransaction. deleteOrder runs first. For a
 * return with pay types, it then writes pay records and, for a member, charge documents; when
 * offline it also updates the member's consumption totals. Each step's result is folded into one
 * success flag. If that flag holds, the return is synced when the network is available, and the
 * transaction is committed only when offline or when the sync status reports success. After the
 * transaction ends, the outcome goes to TransactionReturnCallBack, and then a receipt may be
 * printed.
 */
package com.ixsalia.report.transactiondetail

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.base.ShopDatabase
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel.ChargeDocRecord
import com.ixsalia.db.chaininventory.VipDao
import com.ixsalia.db.entity.BpartnerDocEntity
import com.ixsalia.db.entity.DbInfoEntity
import com.ixsalia.db.entity.PosActivityPayTypeItem
import com.ixsalia.db.sync.DbSyncUtil
import com.ixsalia.db.sync.SyncHelper
import com.ixsalia.entity.OrderSettlementEntity
import com.ixsalia.log.TrackLogger
import com.ixsalia.models.PayRecordModel
import com.ixsalia.pos.model.OrderDeleteHelper
import com.ixsalia.report.interactor.returnorder.GetReturnOrderNoBySaleOrderNoUseCase
import com.ixsalia.report.models.ProductDocEntity
import com.ixsalia.report.models.ReceiptPrinter
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.RefundOrderHelper
import com.ixsalia.util.network.response.NetworkResponse2
import com.ixsalia.util.network.response.NetworkResponse3

import io.reactivex.android.c.a
import io.reactivex.i0.b
import io.reactivex.q

//退货 线程
class DeleteOrderOrReturnAllRunnable(
    private val isCancel: Boolean,
    private val payTypeItemList: ArrayList<PosActivityPayTypeItem>?,
    private val size: Int,
    private val mOrderNo: String,
    private val mReturnOrderNo: String?,
    private val productDocEntity: ProductDocEntity,
    private val isSyncOnline: Boolean,
    private val mOrderTime: String,
    private val isEnabled: Boolean,
    private val bpartnerDocEntity: BpartnerDocEntity?,
    private val transactionReturnCallBack: TransactionReturnCallBack
) : Runnable {

    //关联退单 原订单信息
    private var returnOrderInfo: OrderSettlementEntity? = null

    /**
     * orderNo and totalAmount only reach SendMemberSmsConsumer, while shopId, vipId and the member
     * document only reach FetchVipEntityCallable.
     */
    fun sendMemberSms(
        orderNo: String?,
        bpartnerDocEntity: BpartnerDocEntity,
        vipId: Long,
        shopId: Long,
        totalAmount: Double
    ) {
        val fetchVipEntityCallable = FetchVipEntityCallable(
            shopId, vipId, bpartnerDocEntity
        )
        q.a(fetchVipEntityCallable).b(b.b()).a(a.a())
            .b(
                SendMemberSmsConsumer(
                    totalAmount, orderNo
                )
            )
    }

    override fun run() {
        // setTransactionSuccessful is called only on the two success branches further down, so any
        // other path ends the transaction without marking it successful.
        val pos = OrderDeleteHelper(RootApplication.getInstance())
        pos.beginTransaction()
        val balance = if (bpartnerDocEntity != null) {
            bpartnerDocEntity.balance
        } else {
            null
        }
        val orderDeleteInfoBaseModel = pos.deleteOrder(
            mOrderNo,
            productDocEntity.createTime,
            isSyncOnline,
            balance,
            isCancel,
            payTypeItemList == null,
            returnOrderInfo,
            bpartnerDocEntity,
            mReturnOrderNo
        )
        // Each later step is folded into this flag, so a failure in any step stops the commit and
        // the success callback.
        var isBalanceSuccess = orderDeleteInfoBaseModel.success
        var orderInfoBaseModel: NetworkResponse2<DbInfoEntity>? = null
        // When deleteOrder fails, no later step runs, orderInfoBaseModel stays null and the
        // callback reports deleteOrder's error message.
        if (isBalanceSuccess) {

            // Pay records and member charges are written only for a return that has a pay-type
            // list; a cancel skips straight to the sync step.
            if (!isCancel && payTypeItemList != null) {
                val id = PayRecordModel(RootApplication.getInstance())
                id.setTime(orderDeleteInfoBaseModel.time)
                // Record ids start at deleteOrder's lastId, or at the current millis when that is
                // zero or below. With lastId 500 and three pay types, the pay records get 500, 501
                // and 502.
                val l =
                    if (orderDeleteInfoBaseModel.lastId <= 0) System.currentTimeMillis() else orderDeleteInfoBaseModel.lastId
                // index is not reset between the two loops, so in that example the charge
                // documents continue at 503, 504 and 505 and do not reuse a pay-record number.
                var index = 0L
                for (i in payTypeItemList.indices) {
                    // Kotlin's and evaluates both sides, so every pay record is still attempted
                    // after one fails; the flag just stays false.
                    isBalanceSuccess = isBalanceSuccess and id.addPayRecord(
                        false,
                        l + index,
                        payTypeItemList[i].payTypeID,
                        payTypeItemList[i].name,
                        "" + payTypeItemList[i].amount,
                        orderDeleteInfoBaseModel.returnOrderNo,
                        System.currentTimeMillis(),
                        payTypeItemList[i].nSpareField1,
                        productDocEntity.sourceType,
                        payTypeItemList[i].sSpareField1
                    )
                    index++
                }
                id.close()
                if (isBalanceSuccess) {
                    if (bpartnerDocEntity != null) {
                        val lqkConfiguration = LQKConfiguration.getInstance()
                        val isPointsEnabled = lqkConfiguration.isPointsEnabled
                        val bpartnerChargeDocModel = BpartnerChargeDocModel(
                            RootApplication.getInstance()
                        )
                        bpartnerChargeDocModel.setTime(orderDeleteInfoBaseModel.time)
                        // These totals are summed over all pay types and are used only by the
                        // offline updateConsume call below.
                        var gift = 0.0
                        var debt = 0.0
                        var credits = 0
                        //add 写充值记录
                        for (i in payTypeItemList.indices) {
                            // Only pay types with ID 10006 add to gift; every pay type lowers debt
                            // by its amount, so amounts 30 and 20 give debt -50.
                            val nowUse =
                                if (payTypeItemList[i].payTypeID == 10006) payTypeItemList[i].amount else 0.0
                            gift += nowUse
                            debt -= payTypeItemList[i].amount
                            // Points are reversed as the negated amount times first/second,
                            // truncated toward zero. With a rule of (1, 10) and an amount of 25,
                            // this gives -(2.5), which becomes -2.
                            val creditsSingle: Int =
                                if (isPointsEnabled) {
                                    val pointAccumulativeRule = LQKConfiguration.getInstance().pointAccumulativeRule
                                    (-(payTypeItemList[i].amount * (pointAccumulativeRule.first * 1.0 / pointAccumulativeRule.second))).toInt()
                                } else 0
                            credits += creditsSingle
                            // Each charge document stores the negated amount against the return
                            // order number, with the running id l + index as its reference text.
                            isBalanceSuccess = isBalanceSuccess and bpartnerChargeDocModel.addChargeDoc(
                                bpartnerDocEntity.ID,
                                nowUse,
                                370005,
                                -payTypeItemList[i].amount,  //退单
                                orderDeleteInfoBaseModel.returnOrderNo,
                                "" + (l + index),
                                creditsSingle, payTypeItemList[i].payTypeID,
                                payTypeItemList[i].nSpareField1,
                                bpartnerDocEntity,
                                ChargeDocRecord()
                            )
                            index++
                        }
                        bpartnerChargeDocModel.close()
                        // The server keeps the member totals when syncing online, so the local
                        // update happens only in offline mode. The flag is already true here, so
                        // assigning it directly loses nothing.
                        if (isBalanceSuccess && !isSyncOnline) {
                            val vipManager = VipDao(RootApplication.getInstance())
                            isBalanceSuccess = vipManager.updateConsume(
                                bpartnerDocEntity.ID,
                                gift,
                                -1,  //退单
                                debt,
                                credits
                            )
                            vipManager.close()
                        }
                    }
                }
            }
            if (isBalanceSuccess) {
                try {
                    val helper = DbSyncUtil.getReturnOrderDbInfo(
                        mOrderNo,
                        orderDeleteInfoBaseModel.returnOrderNo
                    )
                    // Without a network, no server call is made; a local response holding helper
                    // with code 666666 stands in for the sync result.
                    if (NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                        orderInfoBaseModel = SyncHelper.syncEntity(helper, true, false)
                        TrackLogger.trackSendSettlementOrderNo(
                            mOrderNo + " -> " + orderDeleteInfoBaseModel.returnOrderNo,
                            orderInfoBaseModel.toString()
                        )
                    } else {
                        orderInfoBaseModel = NetworkResponse2(NetworkResponse3(
                            false,
                            666666,
                            ""
                        ), helper)
                    }
                    TrackLogger.trackInfoLog(
                        "DeleteOrderOrReturnAllRunnable",
                        orderInfoBaseModel.toString()
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            } else {
                orderInfoBaseModel = null
            }
            if (isBalanceSuccess) {
                // Offline mode commits without checking the sync result; online mode commits only
                // when the sync status is successful.
                if (!isSyncOnline) { //离线成功
                    if (bpartnerDocEntity != null) {
                        sendMemberSms(
                            mOrderNo,
                            bpartnerDocEntity,
                            bpartnerDocEntity.ID,
                            bpartnerDocEntity.belongShopID,
                            productDocEntity.totalAmount
                        )
                    }
                    pos.setTransactionSuccessful()
                } else if (orderInfoBaseModel != null && orderInfoBaseModel.status?.isSuccess == true) {
                    if (bpartnerDocEntity != null) {
                        sendMemberSms(
                            mOrderNo,
                            bpartnerDocEntity,
                            bpartnerDocEntity.ID,
                            bpartnerDocEntity.belongShopID,
                            productDocEntity.totalAmount
                        )
                    }
                    pos.setTransactionSuccessful()
                }
            }
        }
        // endTransaction and close run on every path, so the transaction is closed and committed
        // only if it was marked successful above.
        pos.endTransaction()
        pos.close()
        // On success the message is the size as a string. An online sync failure maps its status
        // code through RefundOrderHelper, and a missing sync result falls back to deleteOrder's
        // error message.
        if (isBalanceSuccess) {
            //退货  在线
            if (isSyncOnline) {
                //退货后
                if (orderInfoBaseModel != null) {
                    if (orderInfoBaseModel.status!!.isSuccess) {
                        //退单成功
                        transactionReturnCallBack.onResult(true, "" + size)
                    } else {
                        //退单  提示之前的错误码
                        transactionReturnCallBack.onResult(false,RefundOrderHelper.instance.getReturnFailMessage(orderInfoBaseModel.status!!.code))
                    }
                } else {
                    //同步失败
                    transactionReturnCallBack.onResult(false, orderDeleteInfoBaseModel.messageOfError)
                }
            } else {
                // Offline success is reported even when the sync attempt failed or was skipped.
                transactionReturnCallBack.onResult(true, "" + size)
            }
        } else {
            //退货失败
            transactionReturnCallBack.onResult(false, orderDeleteInfoBaseModel.messageOfError)
        }


        // The receipt shows the return order number looked up for a return. It keeps the sale
        // order number for a cancel or when the lookup throws.
        var newOrder = mOrderNo
        if (!isCancel) {
            try {
                // The time from deleteOrder is passed as both ShopDatabase arguments and is also
                // used in the lookup request.
                val shopDatabase = ShopDatabase(
                    orderDeleteInfoBaseModel.time,
                    orderDeleteInfoBaseModel.time
                )
                val database = shopDatabase.database
                val useCase = GetReturnOrderNoBySaleOrderNoUseCase(database)
                val returnOrderNoResp =
                    useCase.execute(GetReturnOrderNoBySaleOrderNoUseCase.RequestValues(mOrderNo,orderDeleteInfoBaseModel.time))
                newOrder = returnOrderNoResp.returnOrderNo
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Cancelled orders and failed returns print no receipt, and the print happens after the
        // callback.
        if (!isCancel && isBalanceSuccess && (!isSyncOnline || orderInfoBaseModel?.status?.isSuccess == true)) {
            val context = RootApplication.getInstance()
            val receiptPrinter =
                ReceiptPrinter(context, productDocEntity, newOrder, bpartnerDocEntity, mOrderTime, mOrderNo)
            // Whether printing is enabled comes from the constructor's isEnabled and is set before
            // print runs.
            receiptPrinter.enabled = isEnabled
            receiptPrinter.print()
        }
    }
}
