/*
 * Shows short toasts from text or string resources, using the application context from
 * GlobalConfig whenever no context is passed. Every show overload ends in showToast(context,
 * toastText). On API level 25 that method hands the toast to SafeToast with a
 * BadTokenToastCallback; on other levels it builds the toast with createToast and shows it.
 * makeToast only builds a toast and leaves showing it to the caller.
 */
package com.ixsalia.util.common

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.annotation.StringRes
import com.ixsalia.track.TrackManager
import com.ixsalia.util.GlobalConfig
import com.ixsalia.util.common.toast.BadTokenListener
import com.ixsalia.util.common.toast.SafeToast
import org.json.JSONObject

/**
 * Toast 工具类
 */
object ToastUtil {

    /**
     * Refers to the object itself, so Java code can reach the members through ToastUtil.instance.
     */
    @JvmField
    val instance = this
    /**
     * 使用Toast 显示提示语句
     */
    fun showToast(@StringRes textId: Int) {
        showToast(null, textId)
    }

    /**
     * 使用Toast 显示提示语句
     *
     * @param toastText
     * 吐司文本
     */

    fun showToast(toastText: CharSequence?) {
        showToast(null, toastText)
    }

    /**
     * 生成Toast
     */
    private fun createToast(context: Context?, toastText: CharSequence?): Toast {
        return Toast.makeText(context
                ?: GlobalConfig.application!!.applicationContext, toastText, Toast.LENGTH_SHORT)
    }

    fun showToast(context: Context?, @StringRes textId: Int) {
        // The resource is resolved here so the CharSequence overload gets text rather than an id;
        // with no context, GlobalConfig.application must be set or !! throws.
        val toastContext: Context = context ?: GlobalConfig.application!!.applicationContext
        showToast(toastContext,
                toastContext.resources.getText(textId)
        )
    }

    /**
     * 使用Toast 显示提示语句
     *
     * @param context
     * 上下文
     * @param toastText
     * 吐司文本
     */
    fun showToast(context: Context?, toastText: CharSequence?) {
        // Only API level 25 goes through SafeToast, together with a listener for bad-token
        // failures; every other level takes the plain Toast path.
        if (Build.VERSION.SDK_INT == 25) {
            SafeToast.show(
                    context ?: GlobalConfig.application!!.applicationContext,
                    toastText,
                    Toast.LENGTH_SHORT,
                    BadTokenToastCallback())
        } else
            createToast(context, toastText).show()
    }

    /** 同 showToast */
    fun showMessage(toastText: CharSequence?) {
        showToast(toastText)
    }

    /** 同 showToast */
    fun show(@StringRes textId: Int) {
        showToast(textId)
    }

    /** 同 showToast */
    fun show(context: Context?, toastText: CharSequence?) {
        showToast(context, toastText)
    }

    /**
     * 生成Toast（使用应用上下文）
     */
    fun makeToast(toastText: CharSequence?): Toast? {
        return createToast(null, toastText)
    }

    /**
     * Its handler only records one tracking event with a fixed message; it does not try to show
     * the toast again.
     */
    internal class BadTokenToastCallback : BadTokenListener {
        override fun onBadTokenCaught(toast: Toast) {
            TrackManager.track("Toast onBadTokenCaught",
                    JSONObject().apply {
                        put("message", "抛出BadTokenException异常")
                    })
        }
    }
}
