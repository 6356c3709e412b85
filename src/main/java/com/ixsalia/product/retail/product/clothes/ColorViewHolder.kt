/*
 * Caches the name, tick and swatch views of one colour row, looked up once per holder; the name id
 * comes from a different R class than the other two ids.
 */
package com.ixsalia.product.retail.product.clothes

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.takeaway.R

class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.tv_name)
    val checkedView: ImageView = itemView.findViewById(com.ixsalia.rhodolite.R.id.iv_label_checked)
    val colorView: TextView = itemView.findViewById(com.ixsalia.rhodolite.R.id.tv_color)
}
