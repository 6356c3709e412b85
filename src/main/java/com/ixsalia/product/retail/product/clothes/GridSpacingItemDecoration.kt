/*
 * Adds gaps around single-span grid cells, dividing the spacing between the two sides of each cell
 * by column. With includeEdge the outer edges and the first row's top also get full spacing;
 * without it, only the gaps between cells get spacing.
 */
package com.ixsalia.product.retail.product.clothes

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view) // item position
        val column = position % spanCount
        if (includeEdge) {
            // Example with three columns and spacing 12: the columns get left 12, 8, 4 and right
            // 4, 8, 12, so each inner gap sums to 12; integer division can make the sums differ by
            // one.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) { // top edge
                outRect.top = spacing
            }
            outRect.bottom = spacing // item bottom
        } else {
            // Example with three columns and spacing 12: left 0, 4, 8 and right 8, 4, 0, so the
            // outer sides get nothing.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) {
                outRect.top = spacing // item top
            }
        }
    }
}
