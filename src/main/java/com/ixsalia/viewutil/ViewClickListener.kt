/*
 * Click listener that records a tracking event for the clicked view before running the wrapped
 * callback.
 */
package com.ixsalia.viewutil

import android.view.View
import com.ixsalia.track.util.TrackViewHelper

/**
 * 带有埋点的点击监听器
 */
internal class ViewClickListener(private val listener: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        TrackViewHelper.trackViewOnClick(v)
        listener.invoke(v)
    }
}
