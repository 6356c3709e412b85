/*
 * Shows toasts whose internal Handler has been swapped, through reflection, for one that catches
 * WindowManager.BadTokenException and reports it. The two reflective fields are looked up once,
 * when the object first loads. show builds the toast, wraps its handler and only then shows it, so
 * the wrap is in place before any message is sent.
 */
package com.ixsalia.util.common.toast

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import android.widget.Toast
import java.lang.reflect.Field

/**
 * 防止 Android 7.1 上提示所属窗口失效时抛出 BadTokenException 导致崩溃：
 * 给 Toast 内部的 Handler 包一层，拦下该异常并通知 [BadTokenListener]。
 */
object SafeToast {
    private var tnField: Field? = null
    private var handlerField: Field? = null

    init {
        try {
            tnField = Toast::class.java.getDeclaredField("mTN").apply { isAccessible = true }
            // The handler field is looked up on the runtime type of mTN, not on Toast.
            handlerField = tnField?.type?.getDeclaredField("mHandler")?.apply { isAccessible = true }
        } catch (e: Exception) {
            // 系统实现不同：不包装，提示照常显示
            tnField = null
            handlerField = null
        }
    }

    @SuppressLint("ShowToast")
    fun show(context: Context, text: CharSequence?, duration: Int, listener: BadTokenListener?) {
        // Using the application context keeps the toast from holding on to an activity.
        val toast = Toast.makeText(context.applicationContext, text, duration)
        wrapHandler(toast, listener)
        toast.show()
    }

    private fun wrapHandler(toast: Toast, listener: BadTokenListener?) {
        // If any piece is missing, including a handler value that is not a Handler, the method
        // returns and the toast stays unwrapped.
        val tn = tnField?.get(toast) ?: return
        val field = handlerField ?: return
        val origin = field.get(tn) as? Handler ?: return
        field.set(tn, GuardedHandler(toast, origin, listener))
    }

    private class GuardedHandler(
        private val toast: Toast,
        private val origin: Handler,
        private val listener: BadTokenListener?
    ) : Handler(origin.looper) {
        /**
         * Only BadTokenException is swallowed; every other exception still propagates.
         */
        override fun dispatchMessage(msg: Message) {
            try {
                super.dispatchMessage(msg)
            } catch (e: WindowManager.BadTokenException) {
                listener?.onBadTokenCaught(toast)
            }
        }

        /**
         * Handling is delegated to the original handler, so toast behaviour is unchanged and only
         * dispatch is guarded.
         */
        override fun handleMessage(msg: Message) {
            origin.handleMessage(msg)
        }
    }
}
