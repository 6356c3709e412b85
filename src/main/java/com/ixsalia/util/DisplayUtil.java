/*
 * Converts dp to pixels through DensityUtil. Both methods give the same result, and a negative dp
 * gives a negative pixel count.
 */
package com.ixsalia.util;

import android.content.Context;

/**
 * 尺寸换算。
 */
public class DisplayUtil {

    private DisplayUtil() {
    }

    /** dp 换算成像素，四舍五入；负数同样换算（用于偏移） */
    public static int dpToPx(Context context, float dp) {
        return DensityUtil.INSTANCE.dpToPx(context, dp);
    }

    /** 同 dpToPx */
    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }
}
