/*
 * saveOrder writes one header row into T_PRODUCTDOC_HEADER. Then, for each product, it reads the
 * current stock, writes a T_PRODUCTDOC row holding that stock, and updates T_PRODUCT. Any failed
 * insert ends the save and returns a message. orderNo must be set before saveOrder because it
 * fills sFlowNo and sHeaderText. saveProductChanges is separate and only records product ids for
 * sync.
 */
package com.ixsalia.main.replenishment.data

import android.content.ContentValues
import android.content.Context
import com.ixsalia.db.model.SqlModel
import com.ixsalia.db.sync.DbSyncUtil
import com.ixsalia.main.PosActivitySettementEntity

/**
 * 补货（收货入库）单的保存：单据头和每个商品一行入库流水，并把入库数量加到商品库存、进价更新为本次进价。
 * 调用方用 SqlModel 的 beginTransaction / setTransactionSuccessful / endTransaction 把保存放进一个事务。
 */
class PosActivityReplenishmentModel(context: Context) : SqlModel(context, "T_PRODUCTDOC") {

    /** 操作流水号（"CB" 开头），记在单据头的 sFlowNo */
    var orderNo: String = ""

    /**
     * 保存补货单
     *
     * @return 失败的原因；成功时为 null
     */
    fun saveOrder(entity: PosActivitySettementEntity): String? {
        // An empty product list is rejected before anything is written.
        if (entity.productList.isEmpty()) {
            return context.getString(com.ixsalia.rhodolite.R.string.replenishment_no_product)
        }
        entity.initDefaultValue()
        val shopId = shopId
        val userId = userId
        val time = entity.dateTime
        // The header total is the sum of the line amounts. For example, lines of 30 and 20 give 50
        // for amount, received and total, with no rounding.
        var totalAmount = 0.0
        for (product in entity.productList) {
            totalAmount += product.amount
        }
        val header = ContentValues().apply {
            put("_id", entity.getRecordID())
            put("nShopID", shopId)
            put("nUserID", userId)
            put("sOrderNo", entity.orderNo)
            put("nDateTime", time)
            put("nProductTransacType", TRANSAC_TYPE_REPLENISHMENT)
            put("fAmount", totalAmount)
            put("fReceived", totalAmount)
            put("fTotalAmount", totalAmount)
            put("fRoundingAmount", 0.0)
            put("nOrderType", TRANSAC_TYPE_REPLENISHMENT)
            put("sFlowNo", orderNo)
            put("nDeletionFlag", 0)
            put("sText", entity.orderRemark ?: "")
            put("nOperationTime", time)
            put("nIsUpdated", 0)
        }
        // A failed insert returns -1. Nothing more is written, and the header is undone only if
        // the caller ends the transaction without marking it successful.
        if (database.insert("T_PRODUCTDOC_HEADER", null, header) == -1L) {
            return context.getString(com.ixsalia.rhodolite.R.string.replenishment_save_failed)
        }
        for (product in entity.productList) {
            // The stock is read before this line's update runs, so the row keeps the level from
            // before receipt. Stock 8 and quantity 5 store 8 in the row and leave 13 in T_PRODUCT;
            // a missing product reads as 0.
            val quantity = product.salesVolumes
            val price = product.salesPrice
            // 补货前的库存（库存变化记录中的"变化前库存"）
            val stockBefore = database.rawQuery("SELECT ifnull(nStockQty, 0) FROM T_PRODUCT WHERE _id = ? AND nShopID = ?",
                arrayOf(product.id.toString(), shopId.toString())).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            val row = ContentValues().apply {
                put("_id", entity.getRecordID())
                put("nShopID", shopId)
                put("nUserID", userId)
                put("sOrderNo", entity.orderNo)
                put("nProductTransacType", TRANSAC_TYPE_REPLENISHMENT)
                put("nProductID", product.id)
                put("sProductName", product.name)
                put("nProductQty", quantity)
                put("fPrice", price)
                put("fAmount", product.amount)
                put("fReceived", product.amount)
                put("fStockAmount", product.amount)
                put("nStockQty", stockBefore)
                put("nDateTime", time)
                put("nDeletionFlag", 0)
                // 300001 为入库；盘点原因 5 为入库（补货报表按它列出补货单）
                put("nStcokDirection", 300001)
                put("nPhysicalInventoryID", 5)
                put("sHeaderText", orderNo)
                put("nOperationTime", time)
                put("nIsUpdated", 0)
            }
            // If a line fails, the header and earlier lines from this call stay written inside the
            // open transaction.
            if (database.insert("T_PRODUCTDOC", null, row) == -1L) {
                return context.getString(com.ixsalia.rhodolite.R.string.replenishment_save_failed)
            }
            // The update adds the quantity to stock, treating null stock as 0. It also overwrites
            // the stock price with this receipt's price and resets nIsUpdated to 0, as the
            // inserted rows do.
            database.execSQL(
                "UPDATE T_PRODUCT SET nStockQty = ifnull(nStockQty, 0) + ?, fStockPrice = ?, nOperationTime = ?, nIsUpdated = 0 " +
                        "WHERE _id = ? AND nShopID = ?",
                arrayOf<Any>(quantity, price, time, product.id, shopId)
            )
        }
        return null
    }

    companion object {
        /** 补货入库 */
        private const val TRANSAC_TYPE_REPLENISHMENT = 100004

        /**
         * 记下补货新增和修改的商品，等待同步
         *
         * @param orderNo    补货单号
         * @param posOrderNo 操作流水号
         */
        @JvmStatic
        fun saveProductChanges(
            orderNo: String,
            posOrderNo: String,
            productNewList: ArrayList<String>,
            productModifyList: ArrayList<String>
        ): Boolean {
            // Each id in the new list is recorded as a product insert and each id in the modify
            // list as an update, with a note naming both numbers. Any exception stops the loop and
            // returns false, and changes already recorded stay recorded.
            return try {
                for (id in productNewList) {
                    DbSyncUtil.instance.recordChange(id, DbSyncUtil.OPERATE_INSERT, DbSyncUtil.DATA_PRODUCT, "补货新增商品 $orderNo $posOrderNo")
                }
                for (id in productModifyList) {
                    DbSyncUtil.instance.recordChange(id, DbSyncUtil.OPERATE_UPDATE, DbSyncUtil.DATA_PRODUCT, "补货入库 $orderNo $posOrderNo")
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
}
