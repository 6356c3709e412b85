/*
 * Posts a JSON batch to the sync URL through ApiClient and converts the reply into an
 * OnlineSyncRespond. A failed request gives result false with ApiClient's code and message.
 * Otherwise the body's result, msg_no and message fields are read, defaulting to false, 0 and
 * empty text.
 */
package com.ixsalia.online

import com.ixsalia.db.sync.OnlineSyncRespond
import com.ixsalia.pos.config.ApiUrls
import com.ixsalia.util.network.ApiClient
import org.json.JSONObject

/**
 * 实时同步: 把一批单据数据 (JSON) 立即提交到云端
 *
 * 返回 {"result": true/false, "msg_no": 0, "message": "..."}。
 */
object OnlineSyncClient {

    @JvmField
    val instance: OnlineSyncClient = this

    /**
     * @param data       要提交的数据 (JSON)
     * @param retryAgain 网络异常时再试一次
     */
    fun sync(data: String, retryAgain: Boolean): OnlineSyncRespond {
        // retryAgain becomes 1 or 0 in ApiClient's third argument.
        val response = ApiClient.request(data, ApiUrls.syncUrl, if (retryAgain) 1 else 0, false)
        if (!response.isSuccess()) {
            return OnlineSyncRespond(false, response.getCode(), response.getMessage())
        }
        val json = JSONObject(response.getBody())
        return OnlineSyncRespond(json.optBoolean("result", false), json.optInt("msg_no", 0), json.optString("message", ""))
    }
}
