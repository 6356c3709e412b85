/*
 * Hides or shows a floating button based on vertical scroll deltas. Only movement in the direction
 * that would change the current state is counted.
 */
package com.ixsalia.ui.recycleview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表向下滚动（看后面的内容）时隐藏悬浮按钮，向上滚动时显示。
 * 滚动距离累计超过 THRESHOLD 像素才切换，避免轻微滚动时闪烁。
 */
public class FabScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 20;

    public interface OnFabVisibilityListener {
        void onHide();

        void onShow();
    }

    private final OnFabVisibilityListener listener;
    private int scrolledDistance;
    private boolean visible = true;

    public FabScrollListener(OnFabVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // The threshold is checked before the current dy is added, so the switch happens on the
        // event after the total passes 20. For example, with dy 15 and then 10 the total reaches
        // 25, and the third event calls onHide and resets the total to 0.
        if (visible && scrolledDistance > THRESHOLD) {
            listener.onHide();
            visible = false;
            scrolledDistance = 0;
        } else if (!visible && scrolledDistance < -THRESHOLD) {
            listener.onShow();
            visible = true;
            scrolledDistance = 0;
        }
        if ((visible && dy > 0) || (!visible && dy < 0)) {
            scrolledDistance += dy;
        }
    }
}
