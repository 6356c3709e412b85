package com.ixsalia.util

import androidx.multidex.MultiDexApplication
import com.ixsalia.util.getui.PushHandler

// DefaultParameter
object GlobalConfig {

    /**
     * Reading this before it is assigned throws NullPointerException instead of returning null.
     */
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
}
