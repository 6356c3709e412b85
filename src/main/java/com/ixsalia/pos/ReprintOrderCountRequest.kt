/*
 * Posts the shop credentials, a window from fromTime to the current time, and the filter text to
 * the reprint order URL. It returns the number of entries in the response data, or 0 when the
 * request fails or anything throws.
 */
package com.ixsalia.pos

import com.ixsalia.basic.RootApplication
import com.ixsalia.log.TrackLogger
import com.ixsalia.pos.config.ApiUrls
import com.ixsalia.util.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * 查询从指定时间起符合筛选条件的补打订单数量
 */
class ReprintOrderCountRequest(private val fromTime: Long, private val searchPhrase: String?) {
    suspend operator fun invoke(): Int {
        var count = 0
        val json = JSONObject()
        try {
            json.put("shop_id", RootApplication.getDbHelper().getShopId())
            json.put("username", RootApplication.getDbHelper().getUserName())
            json.put("password", RootApplication.getDbHelper().getUserPassword())
            json.put("startTime", fromTime)
            // The window ends at call time, so each call covers a different range.
            json.put("endTime", System.currentTimeMillis())
            // A null search phrase is sent as an empty filter.
            json.put("filter", searchPhrase ?: "")
            // 日志中不记录密码
            val logJson = JSONObject(json.toString())
            logJson.remove("password")
            TrackLogger.trackImportantLog(
                "loadReprintOrderCount request",
                logJson.toString()
            )
            val response = ApiClient.post(
                json.toString(),
                ApiUrls.getReprintOrderUrl(),
                1
            )
            TrackLogger.trackImportantLog(
                "loadReprintOrderCount response",
                response.toString()
            )
            if (response.isSuccess()) {
                // If the data does not parse as a JSON array, the exception is caught and the
                // count stays 0.
                count = JSONArray(response.getData()).length()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            TrackLogger.trackException(e)
        }
        // A result of 0 can mean no matching orders or a failed request; the caller cannot tell
        // which.
        return count
    }
}
