/*
 * Synchronous and asynchronous HTTP calls over the shared NetworkConfigurator client, with results
 * returned as NetworkResponse3. Each public method builds an OkHttp request with an absolute URL.
 * All except download, and get when the URL cannot be parsed, go through execute, which checks
 * connectivity, runs the call and retries on IOException. Form POST, JSON POST, query GET and the
 * helper that unwraps the result/msg_no/message envelope all share that path.
 */
package com.ixsalia.util.network

import com.ixsalia.log.TrackLogger
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.network.response.NetworkResponse
import com.ixsalia.util.network.response.NetworkResponse3
import com.ixsalia.util.network.response.ResponseStatus
import com.ixsalia.util.network.util.NetworkCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 接口请求
 *
 * 字符串参数以 JSON 正文 POST, Map 参数以表单 POST。
 * retryTimes: 网络异常 (没有收到服务器应答) 时再试的次数。
 * 结果: HTTP 2xx 为成功, message 是返回的原文; 否则 code 为 HTTP 状态码 (网络异常或没有网络时为 0),
 * message 为返回内容或异常说明。
 */
object ApiClient {

    /**
     * Lets Java code write ApiClient.instance instead of ApiClient.INSTANCE.
     */
    @JvmField
    val instance: ApiClient = this

    private const val TAG = "ApiClient"
    private val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")

    /**
     * 表单 POST
     */
    fun post(params: Map<String, String>, url: String, retryTimes: Int): NetworkResponse3 {
        val form = FormBody.Builder()
        for ((key, value) in params) {
            form.add(key, value)
        }
        return execute(Request.Builder().url(NetworkConfigurator.absoluteUrl(url)).post(form.build()).build(), retryTimes, false)
    }

    /**
     * JSON 正文 POST, 接口返回 {"result", "msg_no", "message", ...}: 状态取 result、msg_no, 说明为文字的 message;
     * 正文为 dataKey 一项的文本 (没有时为 null)
     */
    fun request(json: JSONObject, url: String, dataKey: String): NetworkResponse<String> {
        // One retry and no logging. A transport failure gives status false with the HTTP code (or
        // 0), the error text and a null body.
        val response = request(json.toString(), url, 1, false)
        if (!response.isSuccess) {
            return NetworkResponse(ResponseStatus(false, response.code, response.message), null)
        }
        // The reply must be a JSON object. Otherwise the JSONObject constructor throws, and the
        // exception reaches the caller.
        val body = JSONObject(response.body)
        // A message that is not a string, such as a number, becomes an empty string.
        val message = body.opt("message") as? String ?: ""
        // Example: {"result":true,"msg_no":0,"data":{"a":1}} with dataKey "data" gives success,
        // code 0 and body {"a":1}. A missing or null key gives a null body, and a missing result
        // gives false.
        return NetworkResponse(ResponseStatus(body.optBoolean("result"), body.optInt("msg_no"), message),
            if (body.isNull(dataKey)) null else body.get(dataKey).toString())
    }

    /**
     * JSON 正文 POST, 不写日志
     */
    fun post(json: String, url: String, retryTimes: Int): NetworkResponse3 {
        return request(json, url, retryTimes, false)
    }

    /**
     * JSON 正文 POST
     *
     * @param log 是否把请求内容和返回内容写入日志 (内容含密码、token 时传 false)
     */
    fun request(json: String, url: String, retryTimes: Int, log: Boolean): NetworkResponse3 {
        val request = Request.Builder()
            .url(NetworkConfigurator.absoluteUrl(url))
            .post(RequestBody.create(JSON, json))
            .build()
        // The full request body is logged only when asked, because bodies may hold passwords or
        // tokens.
        if (log) {
            TrackLogger.trackInfoLog(TAG, "request ${request.url()} $json")
        }
        return execute(request, retryTimes, log)
    }

    /**
     * JSON 正文 POST, 不写日志
     */
    fun requestResponse(json: String, url: String, retryTimes: Int): NetworkResponse3 {
        return request(json, url, retryTimes, false)
    }

    /**
     * JSON 正文 POST, 成功时返回服务器返回的原文, 失败时返回 null
     */
    fun requestString(json: String, url: String, retryTimes: Int): String? {
        val response = request(json, url, retryTimes, false)
        // getMessage holds the same text as getBody, so this is the raw reply on success.
        return if (response.isSuccess()) response.getMessage() else null
    }

    /**
     * 异步 GET, 结果交给 callback
     */
    fun download(url: String, callback: NetworkCallback) {
        val request = Request.Builder().url(NetworkConfigurator.absoluteUrl(url)).get().build()
        NetworkConfigurator.client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response and its body once the callback returns. The callback
                // runs on OkHttp's dispatcher thread.
                response.use {
                    if (it.isSuccessful) {
                        // A 2xx reply with no body passes an empty string.
                        callback.onSuccess(it.body()?.string() ?: "")
                    } else {
                        callback.onFailure()
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // A network failure reports code 0 with the exception message, or with its
                // toString when the message is null.
                callback.onError(0, e.message ?: e.toString(), e)
            }
        })
    }

    /**
     * 同步 GET (参数已拼在地址里), 成功时返回服务器返回的原文, 失败时返回空字符串
     */
    fun requestGet(url: String): String {
        // One retry. Every failure gives the empty string, so callers cannot tell an empty 2xx
        // body from an error.
        val response = execute(Request.Builder().url(NetworkConfigurator.absoluteUrl(url)).get().build(), 1, false)
        return if (response.isSuccess()) response.getBody() else ""
    }

    /**
     * 表单 GET, 参数拼在地址后
     */
    fun get(params: Map<String, String>, url: String, retryTimes: Int): NetworkResponse3 {
        // A URL that cannot be parsed returns a failure with code 0 before any connectivity check
        // or network call.
        val parsed = okhttp3.HttpUrl.parse(NetworkConfigurator.absoluteUrl(url))
            ?: return NetworkResponse3(false, 0, "invalid url: $url")
        val builder = parsed.newBuilder()
        for ((key, value) in params) {
            builder.addQueryParameter(key, value)
        }
        return execute(Request.Builder().url(builder.build()).get().build(), retryTimes, false)
    }

    internal fun execute(request: Request, retryTimes: Int, log: Boolean): NetworkResponse3 {
        val context = NetworkConfigurator.context
        // Without a context from NetworkConfigurator.init, the check is skipped and the request is
        // attempted anyway.
        if (context != null && !NetworkUtil.isNetworkConnected(context)) {
            return NetworkResponse3(false, 0, "network unavailable")
        }
        var attempt = 0
        // At most retryTimes + 1 attempts are made. Example: retryTimes 1 tries twice, then
        // returns the last IOException's text with code 0.
        while (true) {
            try {
                NetworkConfigurator.client.newCall(request).execute().use { response ->
                    val body = response.body()?.string() ?: ""
                    if (log) {
                        TrackLogger.trackInfoLog(TAG, "response ${request.url()} ${response.code()} $body")
                    }
                    // Returning from inside use closes the response before execute exits.
                    return if (response.isSuccessful) {
                        NetworkResponse3(true, response.code(), body)
                    } else {
                        // An error reply with a blank body falls back to the HTTP reason phrase.
                        NetworkResponse3(false, response.code(), if (body.isBlank()) response.message() else body)
                    }
                }
            } catch (e: IOException) {
                // Only IOException is retried, and other exceptions propagate. A non-2xx reply
                // returns at once and is never retried.
                if (attempt >= retryTimes) {
                    if (log) {
                        TrackLogger.trackInfoLog(TAG, "failed ${request.url()} $e")
                    }
                    return NetworkResponse3(false, 0, e.message ?: e.toString())
                }
                attempt++
            }
        }
    }
}
