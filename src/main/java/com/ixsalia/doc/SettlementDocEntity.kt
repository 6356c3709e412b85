/*
 * Constructing this object persists the settlement. The init block sets the order number on every
 * extension row, then save writes the header, product rows and extensions in one transaction. When
 * there is a member and at least one charge row, save also copies the member's in-memory balance
 * and points onto T_BPARTNER. Building the object twice for one order rewrites rows with matching
 * keys.
 */
package com.ixsalia.doc

import android.content.ContentValues
import com.ixsalia.db.base.IxsaliaConnection
import com.ixsalia.db.entity.ProductDocExtEntity
import com.ixsalia.db.entity.ProductDocHeaderEntity
import com.ixsalia.db.entity.TAccountDocTableEntity
import com.ixsalia.db.entity.TBpartnerChargeDocTableEntity
import com.ixsalia.db.entity.TProductDocEntity
import com.ixsalia.main.PosActivitySettementEntity

/**
 * 一次结算生成的全部单据。
 * 构造时把订单头、商品流水和流水扩展写入本地数据库（一个事务），并按会员单据更新会员的余额和积分；
 * 收款流水和会员交易流水在生成时已经写入。
 */
class SettlementDocEntity(
    val settementEntity: PosActivitySettementEntity,
    val shopId: Long,
    val header: ProductDocHeaderEntity,
    val productDocs: ArrayList<TProductDocEntity>,
    val productDocExts: ArrayList<ProductDocExtEntity>,
    val accountDocs: ArrayList<TAccountDocTableEntity>,
    val chargeDocs: ArrayList<TBpartnerChargeDocTableEntity>
) {
    init {
        // 费用行的扩展生成时不知道订单号，这里统一补上
        for (ext in productDocExts) {
            ext.setOrderNo(settementEntity.orderNo)
        }
        save()
    }

    private fun save() {
        val db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
        // If any write throws, endTransaction runs without setTransactionSuccessful and everything
        // in this block rolls back. Receipt and member charge rows are outside this transaction.
        db.beginTransaction()
        try {
            DocRowWriter.insert(db, "T_PRODUCTDOC_HEADER", header)
            // Each row's stock snapshot is the product's nStockQty, with null read as 0. The
            // snapshot is null when this shop has no such product row.
            for (doc in productDocs) {
                // 库存在单据写入后才更新，这时读到的是变化前的库存
                doc.setStockQty(db.rawQuery("SELECT ifnull(nStockQty, 0) FROM T_PRODUCT WHERE _id = ? AND nShopID = ?",
                    arrayOf(doc.productId.toString(), shopId.toString())).use { if (it.moveToFirst()) it.getDouble(0) else null })
                DocRowWriter.insert(db, "T_PRODUCTDOC", doc)
            }
            for (ext in productDocExts) {
                DocRowWriter.insert(db, "T_PRODUCTDOC_EXT1", ext)
            }
            val vip = settementEntity.vipEntity
            // Balance and points are taken from the member entity as it is in memory, so the
            // entity must already include this settlement.
            if (vip != null && chargeDocs.isNotEmpty()) {
                val values = ContentValues()
                values.put("fAmount", vip.balance)
                values.put("fPoints", vip.point)
                values.put("nIsUpdated", 0)
                values.put("nOperationTime", System.currentTimeMillis())
                db.update("T_BPARTNER", values, "_id = ? and nShopID = ?", arrayOf(vip.ID.toString(), shopId.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
