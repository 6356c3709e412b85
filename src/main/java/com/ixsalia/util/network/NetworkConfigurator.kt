/*
 * Holds the shared network setup: the OkHttp client, base URL, app context, logger, header
 * interceptor and timing listener. The client is built lazily from HttpClients.defaultClient with
 * one interceptor that reads these volatile fields on every call, so init can run before or after
 * first use. absoluteUrl joins relative URLs to the base URL. The interceptor then rewrites the
 * URL through AppPaths.resolve, lets the ApiInterceptor edit the builder and times the call. On an
 * IOException it tries the other hosts from a HostList tag.
 */
package com.ixsalia.util.network

import android.content.Context
import com.ixsalia.network.HttpClients
import com.ixsalia.pos.config.server.AppPaths
import com.ixsalia.util.network.util.ApiInterceptor
import com.ixsalia.util.network.util.HttpLogUtil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.logging.Logger

/**
 * 网络请求配置
 *
 * 所有请求共用一个 OkHttpClient。每个请求发出前:
 * 1. 地址经 [AppPaths.resolve] (服务器设置改指向别的服务器时在这里生效);
 * 2. 交给 init 传入的 [ApiInterceptor] 补充请求头;
 * 3. 请求带有 [HostList] 标记时, 网络异常后按顺序换其他线路重试 (仅在 [AppPaths.isEnabled] 时);
 * 4. 地址、状态码和耗时写入 init 传入的日志器, 耗时也交给 [requestTimeListener]。
 */
object NetworkConfigurator {

    @JvmField
    val instance: NetworkConfigurator = this

    /**
     * 请求上附带的线路列表, 顺序即重试顺序
     */
    class HostList(val hosts: List<String>)

    /** init 传入的应用, ApiClient 用它在请求前检查网络 */
    @Volatile
    internal var context: Context? = null
        private set

    /** 接口服务器的基础地址, 以 "/" 结尾 */
    @Volatile
    var baseUrl: String = ""
        private set

    @Volatile
    private var logger: Logger? = null

    @Volatile
    private var apiInterceptor: ApiInterceptor? = null

    /**
     * 每个请求结束 (收到应答或网络异常) 时收到它的耗时 (毫秒), 应用用它发现网络较慢
     */
    fun interface RequestTimeListener {
        fun onRequestTime(millis: Long)
    }

    @Volatile
    var requestTimeListener: RequestTimeListener? = null

    /**
     * 接口请求的 OkHttpClient, 在应用共用的客户端 (超时、DNS 设置、连接池) 上加本类的拦截器。
     * 拦截器在每次请求时读取当前配置, 所以 init 前后都可以使用。
     */
    val client: OkHttpClient by lazy {
        HttpClients.defaultClient.newBuilder()
            .addInterceptor(Interceptor { chain -> intercept(chain) })
            .build()
    }

    fun init(context: Context, baseUrl: String, logger: Logger?, interceptor: ApiInterceptor) {
        // Keeps the application context when there is one, so a short-lived context passed here is
        // not held.
        this.context = context.applicationContext ?: context
        this.baseUrl = baseUrl
        this.logger = logger
        this.apiInterceptor = interceptor
    }

    /**
     * 相对地址拼在 [baseUrl] 之后, 完整地址原样返回
     */
    fun absoluteUrl(url: String): String {
        // A URL with a scheme, or any URL while baseUrl is empty, is returned unchanged. Trimming
        // both sides leaves exactly one "/" at the join: a base ending in "/" with the path
        // "/v1/pay" still gives a single slash before v1.
        if (url.contains("://") || baseUrl.isEmpty()) {
            return url
        }
        return baseUrl.trimEnd('/') + "/" + url.trimStart('/')
    }

    private fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // The URL is resolved on each call, so a changed server setting applies to the next
        // request without rebuilding the client.
        val builder = original.newBuilder().url(AppPaths.resolve(original.url().toString()))
        apiInterceptor?.intercept(builder)
        val request = builder.build()
        val start = System.currentTimeMillis()
        try {
            val response = try {
                chain.proceed(request)
            } catch (e: IOException) {
                // Only a failed proceed is retried on other hosts. An HTTP error status is
                // returned as it is.
                retryOnOtherHosts(chain, request, e)
            }
            // 只记地址和状态, 不记请求内容 (含密码等)
            logger?.info("${request.method()} ${response.request().url()} ${response.code()} ${System.currentTimeMillis() - start}ms")
            HttpLogUtil.log("${request.method()} ${response.request().url()} ${response.code()} ${System.currentTimeMillis() - start}ms")
            requestTimeListener?.onRequestTime(System.currentTimeMillis() - start)
            return response
        } catch (e: IOException) {
            logger?.info("${request.method()} ${request.url()} failed: $e")
            // Failed calls also report their elapsed time, and the exception is then rethrown
            // unchanged.
            requestTimeListener?.onRequestTime(System.currentTimeMillis() - start)
            throw e
        }
    }

    /**
     * 当前线路网络异常时依次换其他线路, 都失败时抛出第一次的异常
     */
    private fun retryOnOtherHosts(chain: Interceptor.Chain, request: Request, error: IOException): Response {
        // distinct drops repeated hosts and keeps the tag's order.
        val hosts = request.tag(HostList::class.java)?.hosts?.distinct()
        if (hosts == null || !AppPaths.isEnabled) {
            throw error
        }
        val url = request.url().toString()
        // The current host is the first entry that prefixes the URL. If no entry matches, there is
        // nothing to swap and the original error is thrown.
        val current = hosts.firstOrNull { url.startsWith(it) } ?: throw error
        for (host in hosts) {
            if (host == current) {
                continue
            }
            try {
                // Example: with hosts [A, B] and a failing URL A + "/x", this tries B + "/x". The
                // path and query after the host prefix are kept.
                return chain.proceed(request.newBuilder().url(host + url.substring(current.length)).build())
            } catch (next: IOException) {
                // Each later failure is attached to the first error as suppressed, so the
                // exception thrown at the end carries every attempt.
                error.addSuppressed(next)
            }
        }
        throw error
    }
}
