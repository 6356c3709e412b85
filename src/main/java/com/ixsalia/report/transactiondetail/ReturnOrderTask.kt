/*
 * Builds, at construction, a settlement for the order's products that have not yet been returned,
 * and runs it when run is called; with payAll set, run only marks the order deleted. Refund
 * methods come from the given list with nulls dropped; without any, they come from the original
 * payment records, or from one cash entry for the full total. When the settlement succeeds, the
 * inner Callback links the return order to the original order and reports the number of returned
 * lines as the message.
 */
package com.ixsalia.report.transactiondetail

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.entity.BpartnerDocEntity
import com.ixsalia.db.entity.PosActivityPayTypeItem
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.main.SettlementSyncTask
import com.ixsalia.models.OrderQueryModel
import com.ixsalia.report.models.ProductDocEntity
import com.ixsalia.rhodolite.R
import com.ixsalia.util.RefundOrderHelper

/**
 * 整单退货：把订单中尚未退货的商品生成一张退货单（按给定的退款方式结算，库存加回），
 * 并在退货单上记下原销售单号。payAll 为 true 时不生成退货单，而是作废整张订单。
 *
 * 结算任务在构造时建立，因此必须在主线程构造；run 在工作线程执行。
 *
 * @param payTypeList 退款方式，为空时按原单的收款方式原路退回
 * @param returnMode 1 已线上退款，2 线下退款，3 团购券已撤销，5 退回会员余额
 * @param printEnabled 是否打印退货小票
 * @param returnOrderNo 退货单号；已为线上退款生成过单号时传入，否则新生成
 */
class ReturnOrderTask(
    private val payAll: Boolean,
    payTypeList: ArrayList<PosActivityPayTypeItem?>?,
    private val returnMode: Int,
    private val mOrderNo: String,
    returnReason: String?,
    private val productDocEntity: ProductDocEntity,
    private val isBusiness: Boolean,
    private val mOrderTime: String,
    printEnabled: Boolean,
    bpartner: BpartnerDocEntity?,
    private val callback: TransactionReturnCallback,
    returnOrderNo: String? = null
) : Runnable {

    /**
     * Null when payAll is set or nothing is left to return; run reports the second case as having
     * no quantity.
     */
    private var settlementTask: SettlementSyncTask? = null
    /**
     * Number of returned product lines, which is reported as the success message in onSettled.
     */
    private var itemCount = 0

    init {
        if (!payAll) {
            // first is used as the refund total and second as the list of products that can still
            // be returned.
            val products = RefundOrderHelper.calculateReturnProducts(productDocEntity.items, false, "")
            if (products != null && products.second.isNotEmpty()) {
                itemCount = products.second.size
                val payTypes = ArrayList<PosActivityPayTypeItem>()
                // Null entries are dropped; a list that is null or holds only nulls falls back to
                // the original payment records.
                payTypeList?.filterNotNullTo(payTypes)
                if (payTypes.isEmpty()) {
                    payTypes.addAll(loadOriginPayTypes(products.first))
                }
                // payTypes is never empty here, because loadOriginPayTypes always returns at least
                // one entry, so payTypes[0] exists.
                val entity = RefundOrderHelper.buildReturnSettlement(
                    productDocEntity, bpartner, null, products.second, products.first, payTypes[0]
                )
                // The settlement's payment list is replaced by the full list, not just the first
                // item used to build it.
                entity.payTypeList.clear()
                entity.payTypeList.addAll(payTypes)
                entity.orderRemark = returnReason
                // A given return order number replaces the generated one, so the settlement reuses
                // the number already used for the online refund.
                if (!returnOrderNo.isNullOrEmpty()) {
                    entity.orderNo = returnOrderNo
                }
                settlementTask = SettlementSyncTask(RootApplication.getInstance(), entity, printEnabled, Callback(entity))
            }
        }
    }

    /**
     * 原单的收款记录，按原金额原路退回；原单没有收款记录时以现金退回 total
     */
    private fun loadOriginPayTypes(total: Double): List<PosActivityPayTypeItem> {
        val payTypes = ArrayList<PosActivityPayTypeItem>()
        val model = OrderQueryModel(RootApplication.getInstance())
        val cursor = model.queryPayRecords(mOrderNo)
        try {
            while (cursor.moveToNext()) {
                // Rows whose fourth column is negative are skipped, and amounts are taken as
                // absolute values.
                if (cursor.getInt(3) >= 0) {
                    payTypes.add(PosActivityPayTypeItem(cursor.getInt(0), Math.abs(cursor.getDouble(2)), cursor.getString(1), cursor.getLong(4)))
                }
            }
        } finally {
            cursor.close()
            model.close()
        }
        if (payTypes.isEmpty()) {
            // With no usable records, a total of 58.0 becomes a single cash entry (ID 10001) of
            // 58.0.
            payTypes.add(PosActivityPayTypeItem(10001, total, RootApplication.getInstance().getString(com.ixsalia.db.R.string.pos_report_transaction_pay_mode_cash), 0L))
        }
        return payTypes
    }

    override fun run() {
        if (payAll) {
            // The order is marked deleted (physical false) rather than returned; on success the
            // message is the full item count, so five items give "5".
            val model = OrderQueryModel(RootApplication.getInstance())
            val success = try {
                model.deleteOrder(mOrderNo, false)
            } finally {
                model.close()
            }
            callback.busy = false
            callback.onResult(success, if (success) "" + productDocEntity.items.size
            else RootApplication.getInstance().getString(R.string.pos_return_fail))
            return
        }
        val task = settlementTask
        if (task == null) {
            // 没有可退的商品
            callback.busy = false
            callback.onResult(false, RootApplication.getInstance().getString(R.string.pos_return_noquantity))
            return
        }
        // busy becomes true before the settlement starts, and onSyncDone sets it back to false.
        callback.busy = true
        task.run()
    }

    private inner class Callback(private val entity: PosActivitySettementEntity) : SettlementSyncTask.SettlementCallback {
        override fun onLoadFailed() {
            // Load failure, retry and failure all report the same failure text.
            callback.onResult(false, RootApplication.getInstance().getString(R.string.pos_return_fail))
        }

        override fun onSettled(settlement: PosActivitySettementEntity, printEnabled: Boolean) {
            val model = OrderQueryModel(RootApplication.getInstance())
            try {
                // Links the return order number from the settlement entity to the original order
                // before success is reported.
                model.linkReturnOrder(entity.orderNo, mOrderNo)
            } finally {
                model.close()
            }
            callback.onResult(true, "" + itemCount)
        }

        override fun onRetry() {
            callback.onResult(false, RootApplication.getInstance().getString(R.string.pos_return_fail))
        }

        /**
         * A pending order needs no action here.
         */
        override fun onOrderPending(orderNo: String) {}

        override fun onSyncDone() {
            callback.busy = false
        }

        override fun onFailed() {
            callback.onResult(false, RootApplication.getInstance().getString(R.string.pos_return_fail))
        }
    }
}
