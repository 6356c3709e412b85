/*
 * Caches the name label and the tick image of one size row, found once when the holder is created.
 */
package com.ixsalia.product.retail.product.clothes

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.takeaway.R

class SizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.tv_name)
    val checkedView: ImageView = itemView.findViewById(com.ixsalia.rhodolite.R.id.iv_label_checked)
}
