package com.ixsalia.report.onlinepay

import android.content.Context
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import com.ixsalia.basic.RootApplication
import com.ixsalia.entity.TakeOrderEntity
import com.ixsalia.main.SettlementPrinter
import com.ixsalia.main.ShopSyncHelper
import com.ixsalia.pos.config.server.AppPaths
import org.json.JSONArray
import org.json.JSONObject

/**
 * 外卖订单轮询
 * 从服务器取一天内已在线支付的外卖订单, 打印第一张还没处理过的订单。
 * 已处理(已打印或界面已接单)的订单号记在 pendingOrderNos 中, 不再打印。
 */
class SearchTakeOrderPayStateTask(private val context: Context) {

    private val pendingOrderNos = ArrayList<String>()

    fun addPendingOrder(orderNo: String?) {
        synchronized(pendingOrderNos) {
            if (!orderNo.isNullOrBlank() && !pendingOrderNos.contains(orderNo)) {
                pendingOrderNos.add(orderNo)
            }
        }
    }

    fun clearPendingOrders() {
        synchronized(pendingOrderNos) {
            pendingOrderNos.clear()
        }
    }

    /**
     * 打印第一张未处理的外卖订单
     */
    @WorkerThread
    @Throws(Exception::class)
    fun printFirstOrder() {
        val order = queryOrders().firstOrNull() ?: return
        addPendingOrder(order.orderNo)
        SettlementPrinter(context, order).start()
    }

    /**
     * 一天内已支付、未处理的外卖订单, 按服务器返回的顺序
     */
    private fun queryOrders(): List<TakeOrderEntity> {
        val now = System.currentTimeMillis()
        val json = JSONObject()
                .put("shop_id", RootApplication.getDbHelper().getShopId())
                .put("start_time", now - DAY_MILLIS)
                .put("end_time", now)
        val response = ShopSyncHelper.requestNetworkData(json.toString(), AppPaths.networkBaseUrl + PAID_ORDERS_PATH)
        if (!response.response.isSuccess() || response.data.isNullOrBlank()) {
            return emptyList()
        }
        val handled = synchronized(pendingOrderNos) { ArrayList(pendingOrderNos) }
        val array = JSONArray(response.data)
        val gson = Gson()
        val orders = ArrayList<TakeOrderEntity>()
        for (i in 0 until array.length()) {
            // 单张订单解析失败时跳过
            val order = try {
                gson.fromJson(array.getJSONObject(i).toString(), TakeOrderEntity::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: continue
            if (order.orderNo != null && !handled.contains(order.orderNo)) {
                orders.add(order)
            }
        }
        return orders
    }

    companion object {
        /** 已在线支付的外卖订单, 参数 {shop_id, start_time, end_time}, data 为订单数组 */
        const val PAID_ORDERS_PATH = "api/takeaway/paid-orders"
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}
