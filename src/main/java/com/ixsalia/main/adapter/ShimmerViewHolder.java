/*
 * Wraps an item view in a BaseViewHolder subclass that adds no behaviour.
 */
package com.ixsalia.main.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;

public class ShimmerViewHolder extends BaseViewHolder {
    protected ShimmerViewHolder(View view) {
        super(view);
    }
}
