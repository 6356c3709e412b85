/*
 * Android service that polls the message server every 30 seconds on a daemon Timer thread. Each
 * poll posts the shop, the device and the highest message id seen so far. It broadcasts each
 * returned message to this app's own package, then posts the received ids back as a receipt. The
 * shop id is set from outside, and a poll does nothing while it is blank. The companion holds the
 * running flag, the last tick time and the last id, so the status and stall checks can be read
 * without a service instance.
 */
package com.ixsalia.util.message.request

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.ixsalia.db.sync.DeviceIdHelper
import com.ixsalia.log.TrackLogger
import com.ixsalia.util.network.ApiClient
import com.ixsalia.util.request.manager.MessageRequestManager
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

/**
 * 定时向消息服务器拉取新消息
 *
 * 每次拉取 (表单 POST shop_id, device_id, last_id) 返回
 * {"result": true, "data": [{"id": 1, "type": "...", "content": "..."}]}。
 * 每条消息以广播 [ACTION_MESSAGE_RECEIVED] 发出 (extra: id, type, content),
 * 处理完的消息 id 以回执上传 (shop_id, device_id, ids 逗号分隔)。
 */
class LqkRequestMessageService : Service() {

    companion object {
        const val ACTION_MESSAGE_RECEIVED = "com.ixsalia.message.RECEIVED"

        /** 拉取间隔 */
        private const val PERIOD_MILLIS = 30 * 1000L

        /** 当前店铺, 登录后设置 */
        @Volatile
        var shopId: String = ""

        /**
         * Set when the timer starts and cleared in onDestroy. isTimerAbnormal reports a stall only
         * while this is true.
         */
        @Volatile
        private var running = false

        @Volatile
        private var lastTickTime = 0L

        @Volatile
        private var lastMessageId = 0L

        @JvmStatic
        fun getServiceName(): String = LqkRequestMessageService::class.java.name

        /**
         * 运行状态说明, 写日志用
         */
        @JvmStatic
        fun getServiceStatus(): String {
            return "running=$running lastTick=$lastTickTime lastMessageId=$lastMessageId"
        }

        /**
         * 服务在运行, 但定时任务超过三个周期没有执行
         */
        @JvmStatic
        fun isTimerAbnormal(): Boolean {
            // Example: with the 30 s period, a running service whose last tick is more than 90 s
            // old counts as abnormal.
            return running && System.currentTimeMillis() - lastTickTime > PERIOD_MILLIS * 3
        }
    }

    private var timer: Timer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands reuse the existing timer, so each service instance has at most
        // one polling task.
        if (timer == null) {
            running = true
            // Set before scheduling, so isTimerAbnormal never compares against the initial zero
            // right after start.
            lastTickTime = System.currentTimeMillis()
            timer = Timer("LqkRequestMessage", true).apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        // Stamped before pull, so a slow or failing request still counts as a
                        // tick.
                        lastTickTime = System.currentTimeMillis()
                        try {
                            pull()
                        } catch (e: Exception) {
                            // Exceptions are tracked and swallowed here. An uncaught exception
                            // would end the Timer thread and stop all later polls.
                            TrackLogger.trackException(e)
                        }
                    }
                }, 0, PERIOD_MILLIS)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        timer?.cancel()
        timer = null
        running = false
        super.onDestroy()
    }

    private fun pull() {
        if (shopId.isBlank()) {
            return
        }
        val deviceId = DeviceIdHelper.getDeviceId()
        val params = hashMapOf(
            "shop_id" to shopId,
            "device_id" to deviceId,
            "last_id" to lastMessageId.toString()
        )
        // No retry on network errors. A non-2xx reply or a transport failure skips this poll until
        // the next tick.
        val response = ApiClient.post(params, MessageRequestManager.getInstance().queryUrl, 0)
        if (!response.isSuccess()) {
            return
        }
        val json = JSONObject(response.getBody())
        if (!json.optBoolean("result")) {
            return
        }
        // If data is missing or is not an array, the poll ends without a receipt.
        val messages = json.optJSONArray("data") ?: return
        val ids = ArrayList<Long>()
        for (i in 0 until messages.length()) {
            val message = messages.getJSONObject(i)
            // getLong throws when id is missing. That aborts the rest of the batch: messages
            // already broadcast stay sent and no receipt is posted.
            val id = message.getLong("id")
            // setPackage limits delivery to receivers in this app.
            sendBroadcast(Intent(ACTION_MESSAGE_RECEIVED)
                .setPackage(packageName)
                .putExtra("id", id)
                .putExtra("type", message.optString("type"))
                .putExtra("content", message.optString("content")))
            ids.add(id)
            // Keeps the largest id seen, so out-of-order ids still move last_id forward. Example:
            // ids 7, 5, 9 leave lastMessageId at 9.
            if (id > lastMessageId) {
                lastMessageId = id
            }
        }
        if (ids.isNotEmpty()) {
            val ack = hashMapOf(
                "shop_id" to shopId,
                "device_id" to deviceId,
                "ids" to ids.joinToString(",")
            )
            // The receipt allows one retry, and its result is ignored.
            ApiClient.post(ack, MessageRequestManager.getInstance().uploadUrl, 1)
        }
    }
}
