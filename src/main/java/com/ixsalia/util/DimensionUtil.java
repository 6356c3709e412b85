/*
 * Converts dp to pixels by forwarding to DensityUtil, so the rounding and null-context rules are
 * the same.
 */
package com.ixsalia.util;

import android.content.Context;

/**
 * 尺寸换算。
 */
public class DimensionUtil {

    private DimensionUtil() {
    }

    /** dp 换算成像素，四舍五入 */
    public static int dip2px(Context context, float dp) {
        return DensityUtil.INSTANCE.dpToPx(context, dp);
    }
}
