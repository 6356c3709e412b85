/*
 * Callback that SafeToast calls with the toast whose display hit BadTokenException.
 */
package com.ixsalia.util.common.toast

import android.widget.Toast

/**
 * 提示显示时窗口已失效（BadTokenException）被拦下后回调。
 */
interface BadTokenListener {
    fun onBadTokenCaught(toast: Toast)
}
