/*
 * Passes every toast request straight to ToastUtil under several names. Overloads that take a
 * Context pass it along; the others pass none.
 */
package com.ixsalia.util.common

import android.content.Context
import androidx.annotation.StringRes

/**
 * 显示提示，交给 ToastUtil。
 */
object ToastHelper {

    /** Java 调用 ToastHelper.instance.xxx() 时使用 */
    @JvmField
    val instance: ToastHelper = this

    fun showToast(@StringRes textId: Int) {
        ToastUtil.showToast(textId)
    }

    /** 同 showToast(textId) */
    fun show(@StringRes textId: Int) {
        ToastUtil.showToast(textId)
    }

    /**
     * Named show but takes text rather than a resource id. A null context or text is passed on as
     * is.
     */
    fun show(context: Context?, text: CharSequence?) {
        ToastUtil.showToast(context, text)
    }

    fun showToast(text: CharSequence?) {
        ToastUtil.showToast(text)
    }

    fun showToast(context: Context?, @StringRes textId: Int) {
        ToastUtil.showToast(context, textId)
    }

    /** 同 showToast(textId) */
    fun showToastResource(@StringRes textId: Int) {
        ToastUtil.showToast(textId)
    }
}
