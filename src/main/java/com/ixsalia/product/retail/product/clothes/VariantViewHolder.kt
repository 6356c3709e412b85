/*
 * Caches the swatch, colour name, size name, stock and tick views of one variant row; colorView is
 * a plain View because VariantAdapter only sets its background.
 */
package com.ixsalia.product.retail.product.clothes

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.rhodolite.R

class VariantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val colorView: View = itemView.findViewById(R.id.variant_color)
    val colorNameView: TextView = itemView.findViewById(R.id.variant_color_name)
    val sizeNameView: TextView = itemView.findViewById(R.id.variant_size_name)
    val stockView: TextView = itemView.findViewById(R.id.variant_stock)
    val checkedView: ImageView = itemView.findViewById(R.id.variant_checked)
}
