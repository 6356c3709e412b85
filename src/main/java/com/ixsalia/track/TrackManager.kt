/*
 * Appends tracking events as one JSON line each to a per-day file in the log directory. track
 * stamps the event and buffers it. When the buffer reaches MAX_PENDING, it is drained under the
 * lock and handed to a single writer thread, so batches reach the file in the order they were
 * drained. flush drains whatever is left and blocks until it is written.
 */
package com.ixsalia.track

import android.util.Log
import com.ixsalia.log.LogZipUtil
import org.json.JSONObject
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 埋点管理：每个事件写成一行 JSON，按天追加到操作日志目录（LogZipUtil.getClothesLogPath()）
 * 下的 track_yyyyMMdd.log，上传日志时整个目录被打包。
 *
 * 事件先在内存中缓存，攒够 [MAX_PENDING] 条后交给后台线程写文件；flush() 立即写出。
 */
object TrackManager {
    private const val TAG = "TrackManager"
    /**
     * The 20th buffered event triggers a write of all 20.
     */
    private const val MAX_PENDING = 20

    /**
     * Guarded by synchronized(pending), and drain must run while holding that lock.
     */
    private val pending = ArrayList<String>()

    /** 单线程写文件，保证事件按产生顺序落盘 */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "track-writer").apply { isDaemon = true }
    }

    fun track(event: String, properties: JSONObject) {
        val line = JSONObject()
        line.put("event", event)
        // SimpleDateFormat is not thread-safe, so a new one is made for each call.
        line.put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()))
        line.put("properties", properties)
        var batch: List<String>? = null
        synchronized(pending) {
            pending.add(line.toString())
            if (pending.size >= MAX_PENDING) {
                batch = drain()
            }
        }
        // Submitted outside the lock, so queueing the write does not block other callers of track.
        batch?.let { lines -> writer.execute { write(lines) } }
    }

    /**
     * 把缓存中的事件写入文件，写完才返回。不要在主线程调用。
     */
    fun flush() {
        // Events tracked after this drain wait for the next full batch or the next flush.
        val batch = synchronized(pending) { drain() }
        try {
            // get() blocks until the write finishes. An interruption or a failure inside the task
            // is logged, not thrown.
            writer.submit { write(batch) }.get()
        } catch (e: Exception) {
            Log.w(TAG, "flush track log failed", e)
        }
    }

    private fun drain(): List<String> {
        val lines = ArrayList(pending)
        pending.clear()
        return lines
    }

    private fun write(lines: List<String>) {
        // A flush on an empty buffer ends here.
        if (lines.isEmpty()) {
            return
        }
        val dir = File(LogZipUtil.getClothesLogPath())
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir.absolutePath)
            // If the directory cannot be made, the whole batch is dropped.
            return
        }
        // The date is taken at write time, not event time, so events buffered before midnight and
        // written after it go into the next day's file.
        val file = File(dir, "track_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".log")
        try {
            // The file is opened in append mode. use closes the writer even when a write throws,
            // and an IOException loses the rest of the batch.
            FileWriter(file, true).use { out ->
                for (line in lines) {
                    out.write(line)
                    out.write("\n")
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "write track log failed", e)
        }
    }
}
