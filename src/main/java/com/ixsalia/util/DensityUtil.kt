package com.ixsalia.util

import android.content.Context
import android.util.TypedValue

/**
 * 尺寸换算。
 */
object DensityUtil {
    /** dp 换算成像素，四舍五入 */
    fun dpToPx(context: Context, dp: Float): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics))
    }
}
