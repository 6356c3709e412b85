/*
 * Wraps the cloud service fee endpoints as blocking calls meant for a worker thread. Every call
 * goes through post, which adds the stored shop id, user name, password and version "1" to the
 * body, sends it to the base URL plus the endpoint path, and wraps the reply in a Result.
 * loadPackages, createOrder and isOrderPaid throw IllegalStateException carrying the server
 * message when a call fails. sendSmsCode and bindPhone instead return the Result for the caller to
 * check.
 */
package com.ixsalia.cloudservicefee

import androidx.annotation.WorkerThread
import com.ixsalia.basic.RootApplication
import com.ixsalia.main.ShopSyncHelper
import com.ixsalia.pos.config.server.AppPaths
import org.json.JSONObject

/**
 * 云服务费相关接口
 * 请求为 JSON, 都带店铺和账号; 返回 {result, msg_no, message, data}。
 */
internal object CloudServiceApi {

    /** 续费套餐列表, data: {"packages": [{"id", "name", "price", "months"}]} */
    private const val FEE_PACKAGES = "api/cloud-service/packages"

    /** 创建续费订单, 参数 package_id; data: {"order_no", "pay_url"} */
    private const val CREATE_ORDER = "api/cloud-service/order"

    /** 查询订单支付状态, 参数 order_no; data: {"paid": true/false, "expire_time"} */
    private const val ORDER_STATUS = "api/cloud-service/order-status"

    /** 发送短信验证码, 参数 phone */
    private const val SEND_SMS_CODE = "api/cloud-service/sms-code"

    /** 验证短信验证码并绑定授权手机号, 参数 phone, code */
    private const val BIND_PHONE = "api/cloud-service/bind-phone"

    class Package(val id: String, val name: String, val price: Double, val months: Int)

    class Order(val orderNo: String, val payUrl: String)

    /**
     * 接口结果: 成功时 data 为返回的数据, 失败时 message 为错误说明
     */
    class Result(val success: Boolean, val message: String, val data: String)

    @WorkerThread
    fun loadPackages(): List<Package> {
        /**
         * The empty body still carries the account fields that post adds.
         */
        val result = post(FEE_PACKAGES, JSONObject())
        if (!result.success) {
            throw IllegalStateException(result.message)
        }
        val array = JSONObject(result.data).getJSONArray("packages")
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // id, name and price are required, and getString or getDouble throws JSONException
            // when one is absent; a missing months becomes 0.
            Package(item.getString("id"), item.getString("name"), item.getDouble("price"), item.optInt("months"))
        }
    }

    @WorkerThread
    fun createOrder(packageId: String): Order {
        val result = post(CREATE_ORDER, JSONObject().put("package_id", packageId))
        if (!result.success) {
            throw IllegalStateException(result.message)
        }
        val data = JSONObject(result.data)
        return Order(data.getString("order_no"), data.getString("pay_url"))
    }

    /**
     * 订单是否已支付
     */
    @WorkerThread
    fun isOrderPaid(orderNo: String): Boolean {
        val result = post(ORDER_STATUS, JSONObject().put("order_no", orderNo))
        if (!result.success) {
            throw IllegalStateException(result.message)
        }
        // A reply without a "paid" field counts as unpaid.
        return JSONObject(result.data).optBoolean("paid", false)
    }

    @WorkerThread
    fun sendSmsCode(phone: String): Result = post(SEND_SMS_CODE, JSONObject().put("phone", phone))

    @WorkerThread
    fun bindPhone(phone: String, code: String): Result =
            post(BIND_PHONE, JSONObject().put("phone", phone).put("code", code))

    private fun post(path: String, json: JSONObject): Result {
        val preferenceManager = RootApplication.getDbHelper()
        // These keys are written into the caller's JSONObject itself, so a caller key with the
        // same name is overwritten.
        json.put("shop_id", preferenceManager.getShopId())
        json.put("username", preferenceManager.getUserName())
        json.put("password", preferenceManager.getPassword())
        json.put("version", "1")
        val response = ShopSyncHelper.requestNetworkData(json.toString(), AppPaths.networkBaseUrl + path)
        // A null data becomes an empty string. message is taken from the response whether or not
        // the call succeeded.
        return Result(response.response.isSuccess(), response.response.getMessage(), response.data ?: "")
    }
}
