/*
 * Holds a clickable row whose label is looked up by a fixed id.
 */
package com.ixsalia.ui.container;

import android.view.View;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;

/**
 * 布局中可点击进入下一页的一行（行布局 ui_row_link：ui_row_label 和右侧箭头）。
 */
public class CouponContainer extends ViewContainer<View> {
    public final ViewContainer<TextView> label = new ViewContainer<>(R.id.ui_row_label);

    public CouponContainer(int layoutId) {
        super(layoutId);
    }
}
