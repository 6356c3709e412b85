/*
 * Gives every RecyclerView item the same fixed pixel gaps on each side by filling the offset
 * rectangle that RecyclerView reserves around each child.
 */
package com.ixsalia.ui.recycleview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 给每个列表项四周留出空白，单位像素。
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public SpacesItemDecoration(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Rect.set takes left, top, right, bottom, so the fields go in that order rather than the
        // constructor's order. Every item gets the same gaps, so neighbours are separated by right
        // plus left, e.g. 8 and 8 leave 16 pixels.
        outRect.set(left, top, right, bottom);
    }
}
