/*
 * Caches the specification and quantity labels of one stock row, found once when the holder is
 * created.
 */
package com.ixsalia.product.retail.product.clothes

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.rhodolite.R

class VariantStockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val specificationView: TextView = itemView.findViewById(R.id.stock_specification)
    val stockView: TextView = itemView.findViewById(R.id.stock_quantity)
}
