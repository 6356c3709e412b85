/*
 * Gives chart items colors from a fixed palette of twelve ARGB values, repeating the palette by
 * index.
 */
package com.ixsalia.db.profile;

/**
 * 报表图表中各数据项的颜色，按序号循环取用
 */
public final class ChartColors {
    private static final int[] CHART_COLORS = {
            0xFF4A90E2, 0xFF50C878, 0xFFF5A623, 0xFFD0021B, 0xFF9013FE, 0xFF00B8D4,
            0xFFFF6F61, 0xFF7ED321, 0xFFB8860B, 0xFF8B572A, 0xFF417505, 0xFF9B9B9B,
    };

    private ChartColors() {
    }

    /**
     * 第 index 项的颜色（ARGB），超出个数时从头循环
     */
    public static int getColor(int index) {
        // Java's % keeps the sign of index, so a negative remainder is moved back into range. With
        // twelve colors, index 13 gives 1 and index -1 gives 11.
        int i = index % CHART_COLORS.length;
        return CHART_COLORS[i < 0 ? i + CHART_COLORS.length : i];
    }
}
