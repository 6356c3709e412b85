/*
 * Only forwards to TrackManager.flush, with no work of its own.
 */
package com.ixsalia.log

import com.ixsalia.track.TrackManager

/**
 * 打包上传日志前，把内存中尚未写出的埋点事件写入日志目录。
 */
object LogFlusher {
    fun flush() {
        TrackManager.flush()
    }
}
