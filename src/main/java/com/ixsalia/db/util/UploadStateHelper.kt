/*
 * Counts the current shop's pending uploads: unsent T_SYNC_RECORD rows plus T_UNSYNCED_ORDER rows.
 * It stores the sum and, when the sum is above zero, asks the local upload listeners to upload.
 */
package com.ixsalia.db.util

import com.ixsalia.db.DbCommonMethod
import com.ixsalia.db.base.IxsaliaConnection
import com.ixsalia.db.sync.SyncRegistry

/**
 * 本地等待上传的数据：未上传的变更记录（T_SYNC_RECORD）和上传失败的订单（T_UNSYNCED_ORDER）
 */
object UploadStateHelper {

    /** 最近一次 [refresh] 统计的等待上传条数 */
    @Volatile
    var pendingCount: Int = 0
        private set

    /**
     * 重新统计等待上传的条数，有待上传的数据时通知同步服务立即上传
     */
    fun refresh() {
        val db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
        val shopId = DbCommonMethod.instance.shopId
        var count = 0
        // Only rows with nIsUpdated 0 count; for example, 3 such records and 2 failed orders give
        // 5.
        db.rawQuery("select count(*) from T_SYNC_RECORD where nShopID = ? and nIsUpdated = 0", arrayOf(shopId)).use {
            if (it.moveToFirst()) count += it.getInt(0)
        }
        db.rawQuery("select count(*) from T_UNSYNCED_ORDER where nShopID = ?", arrayOf(shopId)).use {
            if (it.moveToFirst()) count += it.getInt(0)
        }
        // Set before notifying, so listeners reading pendingCount see the new total.
        pendingCount = count
        if (count > 0) {
            SyncRegistry.notifyUploadRequested(false)
        }
    }
}
