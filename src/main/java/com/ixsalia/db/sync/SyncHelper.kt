/*
 * Sends a settled order's sync data to the cloud and queues it for retry when that fails. sync
 * builds a payload from the shop, the device and the DbInfoEntity fields, posts it through the
 * application's syncOnline, and on success sets nIsUpdated on each valid record's row. syncOnline
 * wraps sync, turns any exception into failure and passes the outcome to addToSyncQueue, which
 * calls enqueueRetry only on failure.
 */
package com.ixsalia.db.sync

import com.ixsalia.db.DbApplication
import com.ixsalia.db.DbCommonMethod
import com.ixsalia.db.base.IxsaliaConnection
import com.ixsalia.db.chaininventory.UnsyncedOrderDao
import com.ixsalia.db.entity.DbInfoEntity
import com.ixsalia.util.network.response.NetworkResponse2
import com.ixsalia.util.network.response.NetworkResponse3
import org.json.JSONArray
import org.json.JSONObject

/**
 * 已结算订单的单据上传：立即提交到云端，失败的订单放入等待队列（T_UNSYNCED_ORDER）稍后再传
 */
object SyncHelper {

    /**
     * 提交一张订单的同步数据，成功后把其中的记录标记为已上传
     *
     * @param chainMember 订单涉及连锁共享会员，云端需要同时更新会员
     * @param snapshot    只提交数据快照
     */
    fun sync(dbInfoEntity: DbInfoEntity, chainMember: Boolean, snapshot: Boolean): NetworkResponse2<DbInfoEntity> {
        val payload = JSONObject()
        payload.put("shop_id", DbCommonMethod.instance.shopId)
        payload.put("device_id", DeviceIdHelper.getDeviceId())
        payload.put("order_no", dbInfoEntity.orderNo)
        payload.put("data_type", dbInfoEntity.dataType)
        payload.put("operate_type", dbInfoEntity.operateType)
        payload.put("description", dbInfoEntity.description)
        payload.put("extra_info", dbInfoEntity.extraInfo)
        payload.put("chain_member", chainMember)
        payload.put("snapshot", snapshot)
        payload.put("records", JSONArray(dbInfoEntity.data))
        // Exceptions thrown here or in markUploaded leave sync, and syncOnline counts them as a
        // failed upload.
        val respond = DbApplication.getInstance().syncOnline(payload.toString(), true)
        if (respond.isSuccess) {
            markUploaded(dbInfoEntity)
        }
        // The response code and message are passed through unchanged, together with the same
        // entity.
        return NetworkResponse2(NetworkResponse3(respond.isSuccess, respond.code, respond.message), dbInfoEntity)
    }

    /**
     * 提交同步数据，失败时放入等待队列
     *
     * @param chainMember 订单涉及连锁共享会员
     */
    fun syncOnline(dbInfoEntity: DbInfoEntity, chainMember: Boolean) {
        val succeeded = try {
            sync(dbInfoEntity, chainMember, false).response.isSuccess
        } catch (e: Exception) {
            false
        }
        addToSyncQueue(dbInfoEntity, chainMember, succeeded)
    }

    /**
     * 上传没有成功时把订单放入等待队列，并通知同步服务
     */
    fun addToSyncQueue(dbInfoEntity: DbInfoEntity, chainMember: Boolean, succeeded: Boolean) {
        // A successful upload queues nothing and sends no notification.
        if (succeeded) {
            return
        }
        enqueueRetry(dbInfoEntity, false, chainMember)
    }

    /**
     * 把订单放入等待队列，稍后由定时上传或手动上传再次提交
     *
     * @param online      由实时同步发起
     * @param chainMember 订单涉及连锁共享会员
     */
    fun enqueueRetry(dbInfoEntity: DbInfoEntity, online: Boolean, chainMember: Boolean) {
        val orderNo = dbInfoEntity.orderNo
        // An entity without an order number cannot be queued and is dropped without notifying
        // sync.
        if (orderNo.isEmpty()) {
            return
        }
        val dao = UnsyncedOrderDao(DbApplication.getAppContext())
        try {
            dao.enqueue(orderNo, dbInfoEntity.selfConversionOrderNo, dbInfoEntity.data)
        } finally {
            dao.close()
        }
        SyncRegistry.notifySyncRequested()
    }

    /**
     * A record's tableName is spliced into the update only when it consists of letters, digits and
     * underscore; other records are skipped. Rows are matched by the record id and the current
     * shop, and a missing or null id is read as 0.
     */
    private fun markUploaded(dbInfoEntity: DbInfoEntity) {
        val db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
        val shopId = DbCommonMethod.instance.shopId
        val records = JSONArray(dbInfoEntity.data)
        for (i in 0 until records.length()) {
            val record = records.getJSONObject(i)
            val table = record.optString("tableName")
            if (!table.matches(Regex("[A-Za-z0-9_]+"))) {
                continue
            }
            db.execSQL(
                "update $table set nIsUpdated = 1 where _id = ? and nShopID = ?",
                arrayOf<Any>(record.optLong("id"), shopId)
            )
        }
    }
}
