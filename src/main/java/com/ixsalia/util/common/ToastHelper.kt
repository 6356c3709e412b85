package com.ixsalia.util.common

import androidx.annotation.StringRes

/**
 * 显示文字资源的提示，交给 ToastUtil。
 */
object ToastHelper {
    fun showToast(@StringRes textId: Int) {
        ToastUtil.showToast(textId)
    }
}
