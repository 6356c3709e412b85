package com.ixsalia.opentable.common.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 按广播中的 method 分发连接结果
 */
class ConnectMsgReceiver : BroadcastReceiver() {
    private var onConnectResult: (result: Int) -> Unit = {}
    private var onDataReceived: (result: Int, intent: Intent) -> Unit = { _, _ -> }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no method extra counts as a connect result (1004); any method other
        // than 1004 or 1005 is ignored.
        val method = intent.getIntExtra("method", 1004)
        val result = intent.getIntExtra("result", 0)
        when (method) {
            // Both callbacks do nothing by default, so a matching broadcast that no one handles is
            // dropped.
            1004 -> onConnectResult(result)
            1005 -> onDataReceived(result, intent)
        }
    }
}
