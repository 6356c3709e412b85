/*
 * Shows toasts whose internal handler has been swapped through reflection, so a
 * WindowManager.BadTokenException thrown while the toast's messages are handled is caught and
 * passed to an optional callback instead of crashing. The object's initializer looks up the two
 * private fields once. Each show call builds the toast, replaces its handler, then displays it. If
 * the reflection lookup failed, the null fields make hookHandler throw inside its own catch, and
 * the toast is shown with its original handler.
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
 * Shows toasts whose internal handler is wrapped so that a BadTokenException
 * does not crash the app.
 */
object ToastHelper {
    /**
     * Both fields stay null when the lookup in init fails, and the !! in hookHandler then throws
     * into its catch.
     */
    private var tnField: Field? = null
    private var handlerField: Field? = null

    init {
        try {
            tnField = Toast::class.java.getDeclaredField("mTN")
            tnField?.isAccessible = true

            handlerField = tnField?.type?.getDeclaredField("mHandler")
            handlerField?.isAccessible = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("ShowToast")
    fun show(
        context: Context,
        sequence: CharSequence?,
        duration: Int,
        callback: ToastCallback?
    ) {
        val toast = Toast.makeText(context.applicationContext, sequence, duration)
        hookHandler(toast, callback)
        toast.duration = duration
        toast.setText(sequence)
        toast.show()
    }

    private fun hookHandler(toast: Toast, callback: ToastCallback?) {
        try {
            val tn = tnField!![toast]

            // The no-argument Handler constructor binds to the calling thread's Looper, so show
            // must run on a Looper thread. If there is no Looper, the constructor throws, the
            // catch below handles it, and the toast keeps its original handler.
            val hookedHandler = HookedHandler(
                toast,
                handlerField!![tn] as Handler,
                callback
            )

            handlerField!![tn] = hookedHandler
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private class HookedHandler(
        private val mToast: Toast,
        private val mOriginImpl: Handler,
        private val callback: ToastCallback?
    ) : Handler() {
        override fun dispatchMessage(msg: Message) {
            try {
                // This runs either a posted Runnable or the handleMessage below, so a
                // BadTokenException from either path reaches the catch. Other exceptions still
                // propagate.
                super.dispatchMessage(msg)
            } catch (e: WindowManager.BadTokenException) {
                e.printStackTrace()
                callback?.onBadToken(mToast)
            }
        }

        override fun handleMessage(msg: Message) {
            // This forwards to the handler taken from the toast, so the toast keeps its own
            // message behaviour.
            mOriginImpl.handleMessage(msg)
        }
    }
}
