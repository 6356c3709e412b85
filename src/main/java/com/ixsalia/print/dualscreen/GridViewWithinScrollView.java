/*
 * GridView that measures its height as AT_MOST a very large size. Inside a scrolling parent it
 * therefore reports the full height of all its rows instead of being cut short.
 */
package com.ixsalia.print.dualscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView在ScrollView里无法完全显示, 这里把高度按AT_MOST的最大值测量, 使其完全展开
 */

public class GridViewWithinScrollView extends GridView {
    public GridViewWithinScrollView(Context context) {
        this(context, null);
    }

    public GridViewWithinScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridViewWithinScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because its top two
        // bits hold the mode.
        int i = Integer.MAX_VALUE >> 2;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(i,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
