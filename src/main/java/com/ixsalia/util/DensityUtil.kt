/*
 * Converts dp values to whole pixels for both Kotlin and Java callers. Every overload funnels into
 * dpToPx(Context?, Float), so all names give the same rounding. A null context falls back to the
 * application's resources.
 */
package com.ixsalia.util

import android.content.Context
import android.util.TypedValue
import com.ixsalia.basic.RootApplication

/**
 * 尺寸换算：dp 换算成像素，四舍五入。context 为 null 时用应用的显示参数。
 * 各处调用的写法不同（dpToPx / dp2px / dip2px / dipToPx / dpToPxF），结果相同。
 */
object DensityUtil {

    /** Java 调用 DensityUtil.instance.xxx() 时使用 */
    @JvmField
    val instance: DensityUtil = this

    @JvmStatic
    fun dpToPx(context: Context?, dp: Float): Int {
        // A null context is allowed; in that case the display metrics come from
        // RootApplication.getAppResources().
        val resources = context?.resources ?: RootApplication.getAppResources()
        // applyDimension multiplies dp by the screen density and Math.round rounds half up. For
        // example, at density 1.5, 10dp gives 15 and 1.3dp gives 1.95, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics))
    }

    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun dp2px(context: Context?, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dip2px(context: Context?, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dip2px(context: Context?, dp: Int): Int = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun dipToPx(context: Context?, dp: Float): Int = dpToPx(context, dp)

    /**
     * Despite the name, it returns a rounded Int just like the other overloads.
     */
    @JvmStatic
    fun dpToPxF(context: Context?, dp: Float): Int = dpToPx(context, dp)
}
