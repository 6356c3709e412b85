/*
 * Wraps already-converted sync data in an envelope with the stored shop id, user name, password
 * and device id, sends it as JSON through ApiClient, and returns the response.
 */
package com.ixsalia.db.util

import com.ixsalia.db.DbApplication
import com.ixsalia.db.sync.DeviceIdHelper
import com.ixsalia.util.network.ApiClient
import com.ixsalia.util.network.response.NetworkResponse3
import org.json.JSONObject

/**
 * 把整理好的同步数据连同店铺账号一起提交到云端
 */
object SyncClient {

    /**
     * 提交 {"shop_id", "username", "password", "device_id", "data": params}
     *
     * @param params 同步数据（JSON 对象）
     * @param retry  网络异常时再试一次
     */
    fun syncConvertedParams(params: String, url: String, retry: Boolean): NetworkResponse3 {
        val preferences = DbApplication.getIxsaliaPreferenceManager()
        val request = JSONObject()
        request.put("shop_id", preferences.getShopId())
        request.put("username", preferences.getUserName())
        request.put("password", preferences.getPassword())
        request.put("device_id", DeviceIdHelper.getDeviceId())
        // Parses params so it is nested as an object. Text that is not a JSON object throws
        // JSONException to the caller; DataUploader.Impl always passes the output of
        // JSONObject.toString.
        request.put("data", JSONObject(params))
        return ApiClient.request(request.toString(), url, if (retry) 1 else 0, false)
    }
}
