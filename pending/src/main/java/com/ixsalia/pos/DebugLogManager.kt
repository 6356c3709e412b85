/*
 * Takes a JSON debug command and acts on its numeric handleNo. The commands upload log archives or
 * switch HTTP request logging, HTTP log decryption, request printing and sync interval debugging
 * on or off. logMessage wraps the text in DebugCommandRunnable and hands it to b.b().a, and the
 * runnable parses the JSON and dispatches by code. Each switch writes the flag both to the db
 * helper and to the object that reads it at run time. Invalid JSON, a missing handleNo or an
 * unknown code does nothing.
 */
package com.ixsalia.pos

import com.ixsalia.backup.LogBackupManager
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.sync.DeviceIdHelper
import com.ixsalia.log.LogZipUtil
import com.ixsalia.log.TrackLogger
import com.ixsalia.main.TimeIntervalSingle
import com.ixsalia.util.common.isBlankOrNull
import com.ixsalia.util.common.parseInt
import com.ixsalia.util.GlobalConfig
import com.ixsalia.util.network.util.HttpLogCallback
import com.ixsalia.util.network.util.HttpLogUtil
import io.reactivex.i0.b
import org.json.JSONObject

object DebugLogManager {

    /**
     * These are the handleNo values 1000 to 1009; from 1002 on they come in pairs, where the even
     * code switches a feature on and the next odd code switches it off.
     */
    private const val UPLOAD_LOG_ZIP = 1000
    private const val EXPORT_LOG_FROM_SHOP_ID = 1001
    private const val OPEN_HTTP_LOG = 1002
    private const val CLOSE_HTTP_LOG = 1003
    private const val DECRYPT_HTTP_LOG = 1004
    private const val NOT_DECRYPT_HTTP_LOG = 1005
    private const val PRINT_REQUEST_JSON = 1006
    private const val PRINT_REQUEST_NOT_JSON = 1007
    private const val OPEN_SYNC_TIME_INTERVAL = 1008
    private const val CLOSE_SYNC_TIME_INTERVAL = 1009

    /**
     * 在后台按 handleNo 执行调试指令
     */
    @Synchronized
    fun logMessage(message: String) {
        try {
            // @Synchronized covers only this hand-off, not the running of the command; if the
            // hand-off throws, the stack trace is printed and the command is lost.
            b.b().a(DebugCommandRunnable(message))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private class DebugCommandRunnable constructor(private val message: String) : Runnable {
        override fun run() {
            val jsonObject = try {
                JSONObject(message)
            } catch (e: Exception) {
                e.printStackTrace()
                // Text that is not valid JSON prints its stack trace and returns before any
                // command runs.
                return
            }
            if (jsonObject.has("handleNo")) {
                when (jsonObject.getString("handleNo").parseInt()) {
                    // 上传调试日志
                    UPLOAD_LOG_ZIP -> uploadLogZip()
                    // 上传指定时间段的调试日志
                    EXPORT_LOG_FROM_SHOP_ID -> uploadLogsInRange(jsonObject)
                    // 开启http请求日志上报
                    OPEN_HTTP_LOG -> {
                        RootApplication.getDbHelper().setHttpLogOpen(true)
                        val filterList = HttpLogUtil.getFilterList()
                        // Adds an entry built from the shop id and the device id, so shop 12 and
                        // device abc give 12/abc.html.
                        filterList.add("${RootApplication.getDbHelper().getShopId()}/${DeviceIdHelper.getDeviceId()}.html")
                        HttpLogUtil.setLogCallback(DebugLogSink())
                    }
                    // 关闭http请求日志上报
                    CLOSE_HTTP_LOG -> {
                        RootApplication.getDbHelper().setHttpLogOpen(false)
                        // Clears the whole filter list, not just the entry that OPEN_HTTP_LOG
                        // added, and the next line removes the sink.
                        HttpLogUtil.getFilterList().clear()
                        HttpLogUtil.setLogCallback(null)
                    }
                    // 解析http请求包
                    DECRYPT_HTTP_LOG -> RootApplication.getDbHelper().setHttpLogDecrypt(true)
                    // 关闭解析http请求包
                    NOT_DECRYPT_HTTP_LOG -> RootApplication.getDbHelper().setHttpLogDecrypt(false)
                    // 打印请求信息
                    PRINT_REQUEST_JSON -> {
                        RootApplication.getDbHelper().setPrintRequestJson(true)
                        GlobalConfig.setPrintRequestInfo(true)
                    }
                    // 关闭打印请求信息
                    PRINT_REQUEST_NOT_JSON -> {
                        RootApplication.getDbHelper().setPrintRequestJson(false)
                        GlobalConfig.setPrintRequestInfo(false)
                    }
                    OPEN_SYNC_TIME_INTERVAL -> {
                        RootApplication.getDbHelper().setSyncTimeIntervalDebug(true)
                        TimeIntervalSingle.setTimeIntervalDebug(true)
                    }
                    CLOSE_SYNC_TIME_INTERVAL -> {
                        RootApplication.getDbHelper().setSyncTimeIntervalDebug(false)
                        TimeIntervalSingle.setTimeIntervalDebug(false)
                    }
                }
            }
        }
    }

    /**
     * 上传调试日志
     */
    private fun uploadLogZip() {
        LogZipUtil.uploadLogInBackground()
    }

    /**
     * 上传指定时间段的调试日志
     */
    private fun uploadLogsInRange(jsonObject: JSONObject) {
        try {
            // Both times are required; a missing key makes getLong throw, which is caught below,
            // so nothing is uploaded. The upload happens only when collectLogs returns a non-blank
            // first part and a non-empty second part.
            val startTime = jsonObject.getLong("startTime")
            val endTime = jsonObject.getLong("endTime")
            val backupLog = LogBackupManager.collectLogs(startTime, endTime)
            if(!backupLog.first.isBlankOrNull() && backupLog.second.isNotEmpty()){
                LogBackupManager.uploadLogs(backupLog.first, backupLog.second)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * http 请求打印到日志中
     */
    private class DebugLogSink : HttpLogCallback{
        override fun onLog(tag: String, msg: String) {
            TrackLogger.trackHttpRequestInfo(tag, msg)
        }
    }
}
