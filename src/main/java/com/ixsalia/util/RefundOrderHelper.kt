/*
 * Runs the return (refund) flow for sales orders: it totals the items picked for return, builds
 * the return settlement and the temp-table rows that track online refunds, dispatches the return
 * task, syncs the resulting documents to the server and starts online refunds.
 * calculateReturnProducts yields the line list and total that buildReturnSettlement takes, and the
 * settlement built there is what startSettlementPayment wraps in a SettlementSyncTask. For online
 * pay types, buildReturnPayEntity or buildSettlementPayEntity wraps the order in an
 * OnlinePayTempEntity. refundOnlinePay later turns that row into RefundParams and passes callbacks
 * that write each refund outcome back through updateOnlinePayStatus. Callers coordinate through
 * the busy flag on the supplied callback objects, which this helper raises and clears on its early
 * exits.
 */
package com.ixsalia.util

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel
import com.ixsalia.db.chaininventory.LocalReportDb
import com.ixsalia.db.chaininventory.ProductDocExtModel
import com.ixsalia.db.chaininventory.ProductDocFeeModel
import com.ixsalia.db.entity.BpartnerDocEntity
import com.ixsalia.db.entity.OnlinePayTempEntity
import com.ixsalia.db.entity.PosActivityPayTypeItem
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.product.AttributeRuleDao
import com.ixsalia.db.sync.OnlineSyncRequest
import com.ixsalia.entity.ReturnOrderDetailEntity
import com.ixsalia.entity.ReturnOrderStatus
import com.ixsalia.entity.ReturnedInfoEntity
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.main.SettlementSyncTask
import com.ixsalia.models.OrderNoGenerator
import com.ixsalia.models.ProductDocDetailModel
import com.ixsalia.models.ProductDocHeaderModel
import com.ixsalia.models.TempProductdocTableModel
import com.ixsalia.online.OnlineSyncClient
import com.ixsalia.report.models.ProductDocEntity
import com.ixsalia.report.refund.RefundCallBack
import com.ixsalia.report.refund.RefundExecutor
import com.ixsalia.report.refund.RefundParams
import com.ixsalia.report.transactiondetail.ReturnOneCallback
import com.ixsalia.report.transactiondetail.ReturnOrderTask
import com.ixsalia.report.transactiondetail.TransactionReturnCallback
import com.ixsalia.util.common.AmountFormatter
import com.ixsalia.util.common.NumberParser
import com.ixsalia.util.common.NumberUtil
import com.ixsalia.util.common.StringUtil
import com.ixsalia.util.common.ToastUtil
import com.ixsalia.util.log.AppLogger
import io.reactivex.schedulers.Schedulers
import java.util.Date

object RefundOrderHelper {

    /** Java 调用 RefundOrderHelper.instance.xxx() 时使用 */
    @JvmField
    val instance: RefundOrderHelper = this
    /**
     * 实例化用于对线上支付方式退款时保存表内的entity
     *
     * @param orderNo 订单号
     * @param returnOrderDetailEntity 退单信息
     * @param posActivityPayTypeItem 支付方式信息
     * @return 保存到库的entity
     */
    fun buildReturnPayEntity(orderNo: String, returnOrderDetailEntity: ReturnOrderDetailEntity, posActivityPayTypeItem: PosActivityPayTypeItem): OnlinePayTempEntity<*>? {
        val payBuilder = OnlinePayTempEntity.Builder<Any?>()
        payBuilder.setCreateTime(System.currentTimeMillis())
        payBuilder.setOrderNo(orderNo)
        // Entity type 4 tags a row wrapping a ReturnOrderDetailEntity, while
        // buildSettlementPayEntity uses 5; buildRefundParams tells the two apart by the wrapped
        // object's class, not by this tag.
        payBuilder.withEntityType(4)
        payBuilder.setSpareField1(posActivityPayTypeItem.nSpareField1)
        payBuilder.setEntity(returnOrderDetailEntity)
        // The amount is stored as formatted text, and for this kind of row buildRefundParams
        // parses it back with parseDoubleOrZero, so text that fails to parse becomes a refund
        // amount of 0.0.
        payBuilder.setAmount(AmountFormatter.format(posActivityPayTypeItem.amount, true, false))
        return payBuilder.build()
    }

    /**
     * 实例化用于对线上支付方式结算时保存表内的entity
     *
     * @param orderNo 订单号
     * @param settementEntity 结算信息
     * @param posActivityPayTypeItem 支付方式
     * @return 保存到库的entity
     */
    fun buildSettlementPayEntity(orderNo: String, settementEntity: PosActivitySettementEntity, posActivityPayTypeItem: PosActivityPayTypeItem): OnlinePayTempEntity<*>? {
        val payBuilder = OnlinePayTempEntity.Builder<Any?>()
        payBuilder.setCreateTime(System.currentTimeMillis())
        payBuilder.setOrderNo(orderNo)
        payBuilder.withEntityType(5)
        payBuilder.setSpareField1(posActivityPayTypeItem.nSpareField1)
        // Unlike the return-detail variant, this row also records the pay type id as its payment;
        // the refund itself reads the pay type from the settlement's payTypeList.
        payBuilder.withPayment(posActivityPayTypeItem.payTypeID.toLong())
        payBuilder.setEntity(settementEntity)
        payBuilder.setAmount(AmountFormatter.format(posActivityPayTypeItem.amount, true, false))
        return payBuilder.build()
    }

    fun getReturnOrderStatus(sSaleOrder: String, orderTime: Long): ReturnOrderStatus {
        // The placeholder (-100, empty text, 0) is returned whenever the table cannot be opened or
        // the query throws, so callers see that value rather than an exception.
        var returnOrderStatus = ReturnOrderStatus(-100, "", 0)
        try {
            TempProductdocTableModel(RootApplication.getInstance()).use { tempProductdocTableModel ->

                //30 days
                val queryTime = orderTime + 30 * 24 * 3600 * 1000L
                // The window ends 30 days after orderTime: 30*24*3600 = 2,592,000 is computed as
                // Int, and only the last multiply by 1000L widens it to Long, giving 2,592,000,000
                // ms, which is beyond Int's maximum of 2,147,483,647.
                returnOrderStatus = tempProductdocTableModel.getReturnTempOrderStatus(sSaleOrder, orderTime, queryTime)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return returnOrderStatus
    }

    fun updateOnlinePayStatus(onlinePayTempEntity: OnlinePayTempEntity<*>, message: String, resultState: Int, sSaleOrder: String) {
        try {
            // The table model turns the message text into a status code, and the current time is
            // stored as the update time; use closes the model even when the update throws, and the
            // exception is only printed, so the refund callbacks calling this never see a database
            // error.
            TempProductdocTableModel(RootApplication.getInstance()).use { tempProductdocTableModel -> tempProductdocTableModel.updateOrderStatus(onlinePayTempEntity, resultState, tempProductdocTableModel.toStatusCode(message), System.currentTimeMillis(), "", sSaleOrder) }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * 创建退货结算任务
     *
     * @return SettlementSyncTask
     */
    @Synchronized
    fun startSettlementPayment(settementEntity: PosActivitySettementEntity, networkAvailable: Boolean, oldTask: SettlementSyncTask?, returnOneCallBack: ReturnOneCallback): SettlementSyncTask? {
        // Runs under the object's lock, so concurrent callers are serialized. busy is raised first
        // and lowered on each early return; on the success path it stays raised until
        // SettlementCallback.onSyncDone clears it. Any non-null oldTask makes the call return null
        // without building a task.
        returnOneCallBack.busy = true
        if (oldTask != null) {
            returnOneCallBack.busy = false
            return null
        }
        if (networkAvailable) {
            // networkAvailable only asks for the check; real connectivity is then tested, and on
            // failure the user sees the network error and null is returned.
            if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                //网络不可用
                returnOneCallBack.showNetworkError()
                returnOneCallBack.busy = false
                return null
            }
        }
        // The task is handed back to the caller, and its events reach returnOneCallBack through
        // the SettlementCallback adapter.
        return SettlementSyncTask(RootApplication.getInstance(), settementEntity, true, SettlementCallback(returnOneCallBack))
    }

    /**
     * 退货商品种类
     *
     * @return 退货商品信息
     */
    fun calculateReturnProducts(productList: ArrayList<ProductDocEntity.ProductDocItemEntity>, returnAll: Boolean, qty: String): android.util.Pair<Double, ArrayList<PosActivityProductEntity>>? {
        val productData = ArrayList<PosActivityProductEntity>()
        var dTotal = 0.0
        // Builds the return lines and their tax-inclusive total. The attribute rule setting is
        // read once and shared by every line. Only records whose productTransacType is 100001 are
        // kept, so an empty or fully filtered list returns (0.0, empty list), even in return-all
        // mode with a zero qty, because qty is checked only inside the loop.
        val setting = AttributeRuleDao().query(AttributeRuleDao.AttributeRuleFilter()).setting
        for (productRecord in productList) {
            if (100001 != productRecord.productTransacType) {
                continue
            }
            val entity = PosActivityProductEntity(productRecord, setting, true)
            if (!returnAll) {
                // Partial return: each line uses its own quantity, and lines whose quantity is
                // zero are left out.
                if (NumberUtil.isZero(productRecord.quantity)) {
                    continue
                }
                entity.setSalesVolumes(productRecord.quantity)
            } else {
                //退全部
                val count = NumberParser.parseDouble(qty)
                // A zero qty in return-all mode aborts the whole calculation with null after the
                // toast, discarding lines already built.
                if (count == 0.0) {
                    ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_return_noquantity)
                    return null
                }
                // stockPrice is divided by the original quantity before the new volume is set:
                // stockPrice 30 with quantityOfOriginal 3 becomes 10, and with qty 2 the line is
                // priced for 2 units. The same qty is applied to every kept line.
                entity.stockPrice = entity.stockPrice / productRecord.quantityOfOriginal
                entity.setSalesVolumes(count)
            }
            // The order matters: the volume is set, calculationValueAmount is called, and only
            // then is amountContainTaxOfAddPrice added to dTotal.
            entity.calculationValueAmount()
            dTotal += entity.amountContainTaxOfAddPrice
            // itemNo is copied from the source record after construction, keeping each return line
            // tied to its original item.
            entity.itemNo = productRecord.itemNo
            productData.add(entity)
        }
        return android.util.Pair(dTotal, productData)
    }

    fun buildReturnSettlement(productDocEntity: ProductDocEntity, vipEntity: BpartnerDocEntity?, returnedInfoEntity: ReturnedInfoEntity?, productData: ArrayList<PosActivityProductEntity>, receivedAmount: Double, payType: PosActivityPayTypeItem): PosActivitySettementEntity {
        // A fresh order number and bill number are generated, while associatedReceiptNo keeps the
        // original orderNo, which buildRefundParams later passes to the refund as the old order.
        // Only the one given pay type is added, and buildRefundParams reads just the first entry
        // of payTypeList.
        val settementEntity = PosActivitySettementEntity(false, productData, receivedAmount, productDocEntity.payment)
        settementEntity.returnType = 2
        settementEntity.discount = 100.0
        settementEntity.orderNo = CommonUtil.createOrderNo(false, Date())
        settementEntity.vipEntity = vipEntity
        settementEntity.tableNumbers = productDocEntity.customerName
        settementEntity.setDateTime(System.currentTimeMillis())
        settementEntity.returnedInfoEntity = returnedInfoEntity
        settementEntity.orderSource = productDocEntity.sourceType.toLong()
        settementEntity.billNumber = OrderNoGenerator.generate()
        settementEntity.actualPerson = productDocEntity.note
        settementEntity.setAmountServiceCharge(productDocEntity.totalCount)
        settementEntity.associatedReceiptNo = productDocEntity.orderNo
        settementEntity.payTypeList.add(payType)
        settementEntity.receivedAmount = receivedAmount // 实际金额
        return settementEntity
    }

    /**
     * 提交退货
     */
    fun submitReturnOrder(payAll: Boolean, payTypeList: ArrayList<PosActivityPayTypeItem?>?, returnMode: Int, mOrderNo: String, returnReason: String?, productDocEntity: ProductDocEntity, isBusiness: Boolean,
                          mOrderTime: String, useTakeout: Boolean, bpartner: BpartnerDocEntity?,
                          transactionReturnCallBack: TransactionReturnCallback) {
        // An inactive member stops the return before any task is built; the toast joins the
        // generic failure text with the member-missing text.
        if (null != bpartner && !bpartner.isActive) {
            var result = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_return_fail)
            result += RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_member_not_exist)
            ToastUtil.showToast(RootApplication.getInstance(), result)
            transactionReturnCallBack.busy = false
            return
        }
        val returnOrderTask = ReturnOrderTask(payAll, payTypeList, returnMode, mOrderNo, returnReason, productDocEntity, isBusiness, mOrderTime, useTakeout, bpartner, transactionReturnCallBack)
        // Business returns need a member and a live network before the task is queued, and each
        // rejection clears busy; the non-business path queues the task without touching busy.
        if (isBusiness) {
            if (null == bpartner) {
                ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_return_chain_get_fail)
                transactionReturnCallBack.busy = false
                return
            }
            if (NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                transactionReturnCallBack.busy = true
                // scheduleDirect runs the task on RxJava's IO scheduler, so this method returns at
                // once; the task itself holds transactionReturnCallBack.
                Schedulers.io().scheduleDirect(returnOrderTask)
            } else {
                transactionReturnCallBack.showNetworkError()
                transactionReturnCallBack.busy = false
            }
        } else {
            Schedulers.io().scheduleDirect(returnOrderTask)
        }
    }

    /**
     * 同步退货数据到服务器
     *
     */
    @Throws(Exception::class)
    fun syncReturnOrders(returnOrderNo: String, orderTime_origin: Long, orderTime: Long,
                         bHasRecordInProductDoc4Origin: Boolean, mOrderNo: String, isBusiness: Boolean): android.util.Pair<Boolean, Int> {
        // Gathers the local records for mOrderNo at orderTime into one request with tag 2 and,
        // when bHasRecordInProductDoc4Origin is true, those for returnOrderNo at orderTime_origin
        // with tag 1. Returns (false, 1) when nothing was found, the server's success and code
        // after a request, or (false, -1000) when the request throws; exceptions raised while
        // querying records are not caught and reach the caller.
        val builder = OnlineSyncRequest.Builder()
        val productDocDetailModelRecord = ProductDocDetailModel(RootApplication.getInstance())
        val productDocDetailModelRecord_origin = productDocDetailModelRecord.getSyncRecords(mOrderNo, orderTime)
        builder.addRecords(productDocDetailModelRecord_origin, 2)
        val productDocHeaderModel = ProductDocHeaderModel(RootApplication.getInstance())
        builder.addRecords(productDocHeaderModel.getSyncRecords(mOrderNo, orderTime), 2)
        val productDocExtModel = ProductDocExtModel(RootApplication.getInstance())
        // Ext rows are looked up one by one by each detail record's ID at the same time, so only
        // details found above contribute ext rows.
        for (_productDocDetailModelRecord_origin in productDocDetailModelRecord_origin) {
            builder.addRecords(productDocExtModel.queryById("" + _productDocDetailModelRecord_origin.getLong(LocalReportDb.ID).toString(), orderTime), 2)
        }
        if (bHasRecordInProductDoc4Origin) {
            val productDocDetailModelRecord_deleted = productDocDetailModelRecord.getSyncRecords(returnOrderNo, orderTime_origin)
            builder.addRecords(productDocDetailModelRecord_deleted, 1)
            builder.addRecords(productDocHeaderModel.getSyncRecords(returnOrderNo, orderTime_origin), 1)
            for (_productDocDetailModelRecord_deleted in productDocDetailModelRecord_deleted) {
                builder.addRecords(productDocExtModel.queryById("" + _productDocDetailModelRecord_deleted.getLong(LocalReportDb.ID).toString(), orderTime_origin), 1)
            }
        }
        val productDocFeeModel = ProductDocFeeModel(RootApplication.getInstance())
        builder.addRecords(productDocFeeModel.getSyncRecords(mOrderNo, orderTime), 2)
        if (bHasRecordInProductDoc4Origin) {
            builder.addRecords(productDocFeeModel.getSyncRecords(returnOrderNo, orderTime_origin), 1)
        }
        val bpartnerChargeDocModel = BpartnerChargeDocModel(RootApplication.getInstance())
        builder.addRecords(bpartnerChargeDocModel.getSyncRecords(mOrderNo, orderTime), 2)
        if (bHasRecordInProductDoc4Origin) {
            builder.addRecords(bpartnerChargeDocModel.getSyncRecords(returnOrderNo, orderTime_origin), 1)
        }
        val pref = RootApplication.getIxsaliaPreferenceManager()
        builder.setToken(pref.token)
        builder.setDeviceId(pref.deviceId)
        val shopId = pref.shopId.toLong()
        builder.setShopId(shopId)
        // The models are closed here because this early return happens before the try whose
        // finally would otherwise close them.
        if (builder.records.isEmpty()) {
            // nothing to sync, skip the request
            productDocDetailModelRecord.close()
            productDocHeaderModel.close()
            productDocExtModel.close()
            productDocFeeModel.close()
            bpartnerChargeDocModel.close()
            return android.util.Pair(false, 1)
        }
        try {
            val respond = OnlineSyncClient.sync(builder.build(), true)
            if (respond.success) {
                AppLogger.log("\u5B9E\u65F6\u540C\u6B65\u6210\u529F")
                // Only the original order's detail, fee and charge records are marked as synced,
                // and only when they were sent; markSynced gets both timestamps.
                if (bHasRecordInProductDoc4Origin) {
                    productDocDetailModelRecord.markSynced(returnOrderNo, orderTime_origin, orderTime)
                    productDocFeeModel.markSynced(returnOrderNo, orderTime_origin, orderTime)
                    bpartnerChargeDocModel.markSynced(returnOrderNo, orderTime_origin, orderTime)
                }
                return android.util.Pair(true, respond.code)
            } else {
                AppLogger.log("\u5B9E\u65F6\u540C\u6B65\u5931\u8D25" + respond.code)
                return android.util.Pair(false, respond.code)
            }
        } catch (ex: Exception) {
            AppLogger.log("\u5B9E\u65F6\u540C\u6B65\u5931\u8D25" + ex.message)
            ex.printStackTrace()
            return android.util.Pair(false, -1000)
        } finally {
            // Runs after success, failure or exception alike, so all five models are closed on
            // every path through the try.
            productDocDetailModelRecord.close()
            productDocHeaderModel.close()
            productDocExtModel.close()
            productDocFeeModel.close()
            bpartnerChargeDocModel.close()
        }
    }

    /**
     * 根据错误码返回退货失败的提示
     */
    fun getReturnFailMessage(errorcode: Int): String {
        // Code -5 adds the member-missing text to the generic failure; code 1, the same code
        // syncReturnOrders returns when it found nothing to send, asks the user to download
        // transaction data and retry; any other code gives only the generic failure.
        var message: String
        when (errorcode) {
            -5 -> {
                message = RootApplication.getInstance().getString(R.string.pos_promotion_operation_fail)
                message += RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_member_not_exist)
            }
            1 -> message = RootApplication.getInstance().getString(com.ixsalia.vip.R.string.please_download_transaction_data_and_retry)
            else -> message = RootApplication.getInstance().getString(R.string.pos_promotion_operation_fail)
        }
        return message
    }

    /**
     * 退线上相关支付方式
     *
     * @param onlinePayTempEntity 表内entity
     * @param needQueryAli        选择退款接口
     * @param refundCallBack      回调
     */
    fun refundOnlinePay(onlinePayTempEntity: OnlinePayTempEntity<*>, needQueryAli: Boolean, refundCallBack: RefundCallBack) {
        // One RefundStatusCallback is shared by both paths; needQueryAli picks refundBranch with
        // RefundPayBranchCallback when true and refundPay with RefundPayCallback when false. Each
        // callback forwards to refundCallBack and then writes the outcome to the temp row.
        val refundParams = buildRefundParams(onlinePayTempEntity)
        val refundExecutor = RefundExecutor()
        val statusCallback = RefundStatusCallback(refundCallBack, onlinePayTempEntity, refundParams)
        if (!needQueryAli) {
            refundExecutor.refundPay(refundParams, RefundPayCallback(refundCallBack, onlinePayTempEntity, refundParams), statusCallback)
        } else if (needQueryAli) {
            refundExecutor.refundBranch(refundParams, RefundPayBranchCallback(refundCallBack, onlinePayTempEntity, refundParams), statusCallback)
        } else {
            refundExecutor.refundDirect(refundParams.receiptNo, refundParams.payTypeId, refundParams.amount, refundParams.orderNo, refundParams.sourceType, statusCallback)
        }
    }

    /**
     * 构建退款所需所有参数
     */
    private fun buildRefundParams(onlinePayTempEntity: OnlinePayTempEntity<*>): RefundParams {
        // The wrapped entity decides where values come from: a settlement supplies its own order
        // number, received amount and first pay type, using 0 when payTypeList is empty; a return
        // detail takes the order number and stored text amount from the temp row. Any other entity
        // yields empty order numbers and a zero amount.
        val tempOrderData = onlinePayTempEntity.entity
        var refundParams: RefundParams
        if (tempOrderData is PosActivitySettementEntity) {
            val posActivitySettementEntity = tempOrderData
            val oldOrderNo = posActivitySettementEntity.associatedReceiptNo
            val orderNo = posActivitySettementEntity.orderNo
            val amount = posActivitySettementEntity.receivedAmount
            val payTypeList = posActivitySettementEntity.payTypeList
            val payTypeId = if (payTypeList.isNotEmpty()) posActivitySettementEntity.payTypeList[0].payTypeID else 0
            val sourceType = posActivitySettementEntity.orderSource.toInt()
            refundParams = RefundParams(oldOrderNo, orderNo, amount, payTypeId, sourceType, 2)
        } else if (tempOrderData is ReturnOrderDetailEntity) {
            val returnOrderDetailEntity = tempOrderData
            val oldOrderNo = returnOrderDetailEntity.associatedReceiptNo
            val orderNo = onlinePayTempEntity.orderNo
            val amount = StringUtil.parseDoubleOrZero(onlinePayTempEntity.amount)
            val payTypeId = returnOrderDetailEntity.payTypeId
            val sourceType = returnOrderDetailEntity.docEntity.sourceType
            refundParams = RefundParams(oldOrderNo, orderNo, amount, payTypeId, sourceType, 2)
        } else {
            refundParams = RefundParams("", "", 0.0, 0, 0, 2)
        }
        return refundParams
    }

}
