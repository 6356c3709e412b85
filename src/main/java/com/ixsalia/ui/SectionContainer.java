/*
 * Manages a vertical LinearLayout of setting rows and gives each row a background for its
 * position: only row, first, middle or last. Every add repaints all rows, so adding a row changes
 * the background of the one that used to be last. A Style built by its Builder supplies the four
 * drawables, a fallback color and default layout params.
 */
package com.ixsalia.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;

/**
 * 一组设置行，放在一个竖直的 LinearLayout 里。每行按位置换背景：只有一行、第一行、中间的行、最后一行
 * （背景自带边线，各行上移一像素叠住上一行的下边线）。
 */
public class SectionContainer {
    private final LinearLayout layout;
    private final Style style;

    public SectionContainer(LinearLayout layout, Style style) {
        this.layout = layout;
        this.style = style;
        // Forces vertical orientation, since the top, middle and bottom backgrounds assume rows
        // are stacked.
        layout.setOrientation(LinearLayout.VERTICAL);
    }

    /** 按样式的行高加一行 */
    public void addView(View row) {
        // A row counts as having a row above whenever the layout already has children, so only the
        // first row added gets hasTopLine false.
        addItem(row, style.layoutParams, layout.getChildCount() > 0);
    }

    /**
     * @param hasTopLine 这一行上面还有行（背景的边线与上一行叠在一起）
     */
    public void addItem(View row, LinearLayout.LayoutParams params, boolean hasTopLine) {
        // Copies the given params, so zeroing topMargin for the first row does not change the
        // style's shared params object.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(params);
        if (!hasTopLine) {
            // The first row drops its top margin. Later rows keep whatever top margin params gives
            // them.
            rowParams.topMargin = 0;
        }
        layout.addView(row, rowParams);
        // Repaints every row, not just the new one, because the previous last row now becomes a
        // middle row.
        refreshBackgrounds();
    }

    public void clear() {
        // Removes the rows only. Rows added later get backgrounds again through addItem.
        layout.removeAllViews();
    }

    private void refreshBackgrounds() {
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            // For example, with count 3, row 0 gets top, row 1 gets middle and row 2 gets bottom.
            // With count 2, the rows get top and bottom, and middle is never used.
            int background = count == 1 ? style.onlyBackground
                    : i == 0 ? style.topBackground : i == count - 1 ? style.bottomBackground : style.middleBackground;
            // A drawable id of 0 means it was never set, so the row gets backgroundColor instead.
            // That color is 0, transparent, unless it was set.
            if (background != 0) {
                layout.getChildAt(i).setBackgroundResource(background);
            } else {
                layout.getChildAt(i).setBackgroundColor(style.backgroundColor);
            }
        }
    }

    /**
     * 行的背景和布局参数。
     */
    public static class Style {
        final int onlyBackground;
        final int topBackground;
        final int bottomBackground;
        final int middleBackground;
        final int backgroundColor;
        final LinearLayout.LayoutParams layoutParams;

        Style(Builder builder) {
            onlyBackground = builder.onlyBackground;
            topBackground = builder.topBackground;
            bottomBackground = builder.bottomBackground;
            middleBackground = builder.middleBackground;
            backgroundColor = builder.backgroundColor;
            layoutParams = builder.layoutParams;
        }

        /**
         * Background fields left unset stay 0, which makes refreshBackgrounds use the fallback
         * color for those positions.
         */
        public static class Builder {
            private int onlyBackground;
            private int topBackground;
            private int bottomBackground;
            private int middleBackground;
            private int backgroundColor;
            /**
             * Default rows fill the width and wrap their height, with no margins.
             */
            private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            /** 只有一行时的背景 */
            public Builder setOnlyBackground(@DrawableRes int background) {
                onlyBackground = background;
                return this;
            }

            public Builder setTopBackground(@DrawableRes int background) {
                topBackground = background;
                return this;
            }

            public Builder setBottomBackground(@DrawableRes int background) {
                bottomBackground = background;
                return this;
            }

            public Builder setMiddleBackground(@DrawableRes int background) {
                middleBackground = background;
                return this;
            }

            /** 没有背景图时的背景色 */
            public Builder setBackgroundColor(int color) {
                backgroundColor = color;
                return this;
            }

            public Builder setLayoutParams(LinearLayout.LayoutParams params) {
                // The same params object is used as the template for every row, and addItem copies
                // it before use.
                layoutParams = params;
                return this;
            }

            public Style build() {
                return new Style(this);
            }
        }
    }
}
