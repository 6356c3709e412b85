package com.ixsalia.viewutil

import android.view.View
import androidx.annotation.StringRes

/**
 * 按控件所在的 Context 取字符串资源。
 */
fun getString2(view: View, @StringRes resId: Int): String = view.context.getString(resId)
