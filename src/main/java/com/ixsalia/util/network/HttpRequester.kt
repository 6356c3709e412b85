/*
 * Passes a JSON POST to ApiClient.request with logging off; instance exposes the object to Java.
 */
package com.ixsalia.util.network

import com.ixsalia.util.network.response.NetworkResponse3

/**
 * JSON 正文 POST (见 [ApiClient])
 */
object HttpRequester {

    @JvmField
    val instance: HttpRequester = this

    fun post(json: String, url: String, retryTimes: Int): NetworkResponse3 {
        return ApiClient.request(json, url, retryTimes, false)
    }
}
