/*
 * Holds process-wide state in one singleton. init must run before anything reads application,
 * because the getter throws when the field is still null, and init also stamps the launch time.
 * applySetting then overlays mode and the push flag from a JSON string. The other fields are plain
 * mutable slots that callers set and read.
 */
package com.ixsalia.util

import androidx.multidex.MultiDexApplication
import com.ixsalia.util.getui.PushHandler

// DefaultParameter
object GlobalConfig {

    @JvmField
    val instance = this

    var application: MultiDexApplication? = null
        get() = field ?: throw NullPointerException("DefaultParameter application is null")

    var clientId: String? = ""

    var cid: String? = ""

    var pushToken: String? = ""

    var appKey: String? = ""

    var mode = 1

    var startTime: Long = 0

    var isFirstLaunch = true
        private set

    var pushHandler: PushHandler? = null

    var isPushEnabled = false

    fun init(app: MultiDexApplication) {
        application = app
        startTime = System.currentTimeMillis()
    }

    /**
     * Applies the saved global setting (a JSON object); an empty or unreadable one changes nothing.
     */
    fun applySetting(setting: String?) {
        if (setting.isNullOrEmpty()) return
        try {
            val json = org.json.JSONObject(setting)
            // Missing keys keep the current value, because each default passed in is the field
            // itself.
            mode = json.optInt("mode", mode)
            isPushEnabled = json.optBoolean("push_enabled", isPushEnabled)
        } catch (e: org.json.JSONException) {
            e.printStackTrace()
        }
    }
}
