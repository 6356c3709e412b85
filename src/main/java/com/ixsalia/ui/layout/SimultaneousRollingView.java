/*
 * Keeps registered horizontal scroll views at the same x offset as this view: each change to its
 * own scroll position is copied to every registered view. Scrolling one of the registered views
 * does not move the others through this class.
 */
package com.ixsalia.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格的表头：横向滚动时，登记在它上面的各行（也是横向滚动的）一起滚到同一位置
 */
public class SimultaneousRollingView extends HorizontalScrollView {
    private final List<HorizontalScrollView> scrollViews = new ArrayList<>();

    public SimultaneousRollingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 登记一行，并让它滚到表头现在的位置
     */
    public void addScrollView(HorizontalScrollView scrollView) {
        if (!scrollViews.contains(scrollView)) {
            scrollViews.add(scrollView);
        }
        scrollView.scrollTo(getScrollX(), 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (HorizontalScrollView scrollView : scrollViews) {
            // Skips itself if it was registered, so its own scrollTo does not re-enter this
            // callback.
            if (scrollView != this) {
                scrollView.scrollTo(l, 0);
            }
        }
    }
}
