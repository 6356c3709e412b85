/*
 * Thin JSON POST wrappers over ApiClient.request. post always turns logging off, and postJson
 * passes the caller's log flag through unchanged.
 */
package com.ixsalia.util.network

import com.ixsalia.util.network.response.NetworkResponse3

/**
 * JSON 正文 POST (见 [ApiClient])
 */
object NetworkRequest {

    fun post(json: String, url: String, retryTimes: Int): NetworkResponse3 {
        return ApiClient.request(json, url, retryTimes, false)
    }

    /**
     * @param log 是否把请求内容和返回内容写入日志
     */
    fun postJson(json: String, url: String, retryTimes: Int, log: Boolean): NetworkResponse3 {
        return ApiClient.request(json, url, retryTimes, log)
    }
}
