package com.ixsalia.util.device

import android.content.Context
import com.ixsalia.util.DensityUtil

/**
 * 屏幕尺寸换算。Java 里经 ScreenUtil.Companion 调用。
 */
class ScreenUtil {
    companion object {
        /** dp 换算成像素，四舍五入；负数同样换算（用于偏移） */
        fun dpToPx(context: Context, dp: Float): Int = DensityUtil.dpToPx(context, dp)
    }
}
