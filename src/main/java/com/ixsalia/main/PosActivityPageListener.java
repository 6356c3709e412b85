/*
 * Page-number listener for the paging view that keeps the PosActivity it was created with.
 */
package com.ixsalia.main;

import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView;

public final class PosActivityPageListener implements LqkPageView.PageNumListener {
    private final PosActivity activity;

    public PosActivityPageListener(PosActivity posActivity) {
        this.activity = posActivity;
    }
}
