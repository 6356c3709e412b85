/*
 * Polls the server for online payment records whose outcome is still unknown and writes the final
 * outcome back into T_ONLINE_PAY. Subclasses fix the entity type, the query type sent to the
 * server and the two status texts. execute loads this shop's status-0 rows from the last day in
 * _id order, skips order numbers in the ignore set, asks queryState about each remaining row, and
 * updates only rows that came back as success or failure. The ignore set keeps its entries across
 * execute calls until clearIgnoreOrderNos empties it.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.annotation.StringRes
import androidx.annotation.WorkerThread
import com.ixsalia.doc.SettlementUtil
import com.ixsalia.doc.SettlementDocUtil
import com.ixsalia.log.TrackLogger
import com.ixsalia.main.ShopSyncHelper
import com.ixsalia.pos.config.server.AppPaths
import org.json.JSONObject
import java.util.Collections

/**
 * 在线支付状态轮询
 * 定时查询本地在线支付记录(T_ONLINE_PAY)中结果未知(nStatus = 0)的订单, 向服务器查询结果并更新记录。
 * 界面正在自行查询的订单加入忽略列表, 轮询时跳过。
 */
abstract class OnlinePayStateTask(protected val context: Context) {

    /**
     * A synchronized set, so each add, contains and clear is serialized even though execute runs
     * on a worker thread.
     */
    private val ignoreOrderNos: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** 记录的业务类型 nEntityType */
    protected abstract val entityType: Int

    /** 查询类型: pay 支付, refund 退款 */
    protected abstract val queryType: String

    /**
     * Resource text that is formatted and stored as sStatusText when the server answers 1;
     * failedText is used for -1.
     */
    @get:StringRes
    protected abstract val successText: Int

    @get:StringRes
    protected abstract val failedText: Int

    fun addIgnoreOrderNo(orderNo: String?) {
        // Null or blank order numbers are dropped, so they can never cause a row to be skipped.
        if (!orderNo.isNullOrBlank()) {
            ignoreOrderNos.add(orderNo)
        }
    }

    fun clearIgnoreOrderNos() {
        ignoreOrderNos.clear()
    }

    /**
     * 查询一天内结果未知的记录并更新
     */
    @WorkerThread
    fun execute() {
        val session = SettlementUtil.getCachedSettingEntity()
        val db = session.connection
        val records = ArrayList<Triple<Long, String, Long>>()
        try {
            // The cutoff is now minus DAY_MILLIS (86,400,000 ms), so a row created 25 hours ago is
            // no longer polled and stays at status 0.
            db.rawQuery(
                    "SELECT _id, sOrderNo, nPayChannel FROM T_ONLINE_PAY WHERE nShopID = ? AND nEntityType = ? AND nStatus = 0 AND nCreateTime >= ? ORDER BY _id",
                    arrayOf(session.shopId.toString(), entityType.toString(), (System.currentTimeMillis() - DAY_MILLIS).toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    records.add(Triple(cursor.getLong(0), cursor.getString(1), cursor.getLong(2)))
                }
            }
        } catch (e: SQLiteException) {
            // 还没有在线支付记录表
            return
        }
        for ((id, orderNo, payChannel) in records) {
            if (ignoreOrderNos.contains(orderNo)) {
                continue
            }
            // A failed request gives null, and a 0 reply also leaves the row untouched; either way
            // it is asked again on the next execute.
            val state = queryState(session.shopId, orderNo, payChannel) ?: continue
            if (state == 0) {
                continue
            }
            val text = context.getString(if (state == 1) successText else failedText)
            // The nStatus = 0 condition keeps an outcome that another writer recorded in the
            // meantime from being overwritten.
            db.execSQL(
                    "UPDATE T_ONLINE_PAY SET nStatus = ?, sStatusText = ?, nDateTime = ? WHERE _id = ? AND nStatus = 0",
                    arrayOf<Any>(state, SettlementDocUtil.formatStatusText(text), System.currentTimeMillis(), id)
            )
        }
    }

    /**
     * 服务器上的结果: 1 成功, 0 处理中, -1 失败; 查询失败时返回 null
     */
    private fun queryState(shopId: Long, orderNo: String, payChannel: Long): Int? {
        return try {
            val json = JSONObject()
                    .put("shop_id", shopId)
                    .put("order_no", orderNo)
                    .put("pay_channel", payChannel)
                    .put("type", queryType)
            val response = ShopSyncHelper.requestNetworkData(json.toString(), AppPaths.networkBaseUrl + QUERY_STATE_PATH)
            if (!response.response.isSuccess()) {
                return null
            }
            // Only trimmed data of exactly 1 or -1 is final; anything else, including null, counts
            // as still processing.
            when (response.data?.trim()) {
                "1" -> 1
                "-1" -> -1
                else -> 0
            }
        } catch (e: Exception) {
            // Any exception, whether from the network or from JSON, is logged and turned into
            // null, so one bad record does not stop the loop.
            TrackLogger.trackException(e)
            null
        }
    }

    companion object {
        /** 查询支付/退款结果, 参数 {shop_id, order_no, pay_channel, type}, data 为 1 / 0 / -1 */
        const val QUERY_STATE_PATH = "api/onlinepay/query-state"
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}
