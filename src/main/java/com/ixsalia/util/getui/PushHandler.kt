/*
 * Single-method callback that receives the context and the text of a pushed message.
 */
package com.ixsalia.util.getui

import android.content.Context

/**
 * 推送消息处理, 由推送接收方收到透传消息后调用
 */
fun interface PushHandler {
    fun onReceiveMessage(context: Context, payload: String)
}
