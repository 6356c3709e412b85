/*
 * Static sink for request log lines. log passes each line to the current logger and does nothing
 * while none is set. logPaths is a copy-on-write list that can be read while other threads add to
 * it.
 */
package com.ixsalia.util.network.util

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 接口请求日志：设置了 [logger] 时，每个请求的地址、状态和耗时交给它记录。
 */
class HttpLogUtil {

    fun interface Logger {
        fun log(message: String)
    }

    companion object {
        /** 日志文件的相对路径（如 "店铺id/设备id.html"），由写日志的一方使用 */
        val logPaths: MutableList<String> = CopyOnWriteArrayList()

        @Volatile
        var logger: Logger? = null

        fun log(message: String) {
            logger?.log(message)
        }
    }
}
