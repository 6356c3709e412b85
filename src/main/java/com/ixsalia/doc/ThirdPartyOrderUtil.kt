/*
 * Closes a pending order in T_ORDER once the order is settled. updateOrder sets sIsActive from 'Y'
 * to 'N' for the order number and shop, stamps the operation time and sets nIsUpdated to 0. Only
 * when at least one row changed does it record an update for the sync layer.
 */
package com.ixsalia.doc

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.ixsalia.db.sync.DbSyncUtil

/**
 * 开台、扫码点单等带来的订单（T_ORDER 中的挂单）结算后的处理
 */
object ThirdPartyOrderUtil {

    /**
     * 订单已结算：把它的挂单行标记为已结（sIsActive = 'N'），并记下变更等待上传
     *
     * @param orderNo 挂单的订单号
     * @return 有挂单行被标记
     */
    fun updateOrder(orderNo: String, shopId: Long, database: SQLiteDatabase): Boolean {
        val now = System.currentTimeMillis()
        val values = ContentValues()
        values.put("sIsActive", "N")
        values.put("nOperationTime", now)
        values.put("nIsUpdated", 0)
        // The sIsActive = 'Y' condition makes a repeated call match zero rows, so an order that is
        // already settled returns false and records no second change.
        val rows = database.update(
            "T_ORDER", values, "sOrderNo = ? and nShopID = ? and sIsActive = 'Y'",
            arrayOf(orderNo, shopId.toString())
        )
        if (rows > 0) {
            DbSyncUtil.instance.recordChange(orderNo, DbSyncUtil.OPERATE_UPDATE, DbSyncUtil.DATA_PENDING_ORDER, "结算挂单")
        }
        return rows > 0
    }
}
