/*
 * Counts the current shop's T_SYNC_RECORD rows that are still marked nIsUpdated=0 and publishes
 * that count through pendingCount. It asks SyncRegistry for an upload only when the count is above
 * zero.
 */
package com.ixsalia

import com.ixsalia.db.DbCommonMethod
import com.ixsalia.db.base.IxsaliaConnection
import com.ixsalia.db.sync.SyncRegistry

/**
 * 待上传数据的状态：统计当前店铺待上传的变更条数，有待上传的数据时请求上传
 */
object SyncStatusManager {

    /** 当前店铺待上传的变更条数 */
    @Volatile
    var pendingCount: Int = 0
        private set

    /**
     * @param online true 请求实时同步会话上传，false 请求本地同步会话上传
     */
    fun update(online: Boolean) {
        val db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
        db.rawQuery(
            "select count(*) from T_SYNC_RECORD where nShopID=? and nIsUpdated=0",
            arrayOf(DbCommonMethod.instance.shopId)
        ).use { cursor ->
            pendingCount = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        // With a count of 0 no upload is requested, but pendingCount has still been refreshed.
        if (pendingCount > 0) {
            SyncRegistry.notifyUploadRequested(online)
        }
    }
}
