/*
 * Shows a dialog whose inner adapter lists ColorInfo entries as swatches, each with a name, a
 * frame and a selection marker, and lets the user pick one. A click on a clickable row goes
 * through selectColor, or, on the row already picked, falls back to currentColor. Either way the
 * result is passed to onColorSelected. The choice is kept in two places: in selectedColor, and in
 * the `selected` flag of list entries. Those entries are swapped for copies rather than changed,
 * and notifyDataSetChanged redraws the rows from the list.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog

class ClothesColorSelectorDialog protected constructor() : BaseDialog(null, 0) {

    inner class ColorsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View = itemView.findViewById(R.id.item_clothes_color_selector_v_color)
        val nameView: TextView = itemView.findViewById(R.id.item_clothes_color_selector_tv_color_name)
        val wireframeView: View = itemView.findViewById(R.id.item_clothes_color_selector_wireframe)
        /**
         * Captured when the holder is created, so a recycled holder that was painted white for a
         * non-clickable color gets its original frame back when rebound to a clickable one.
         */
        val defaultWireframeBackground = wireframeView.background
        val selectedView: View = itemView.findViewById(R.id.item_clothes_color_selector_v_color_selected)
    }

    inner class ColorsAdapter(
            private var colorList: MutableList<ColorInfo>?,
            private var currentColor: ColorInfo?,
            private var context: Context,
            var onColorSelected: (ColorInfo?) -> Unit
    ) : RecyclerView.Adapter<ColorsViewHolder>() {

        /**
         * Null until the first pick, then either currentColor or the flagged copy placed in the
         * list; clearSelection never resets it, so callers set it themselves.
         */
        private var selectedColor: ColorInfo? = null

        override fun getItemCount(): Int {
            // colorList must be set before the RecyclerView asks for items, as the !! throws on
            // null.
            return colorList!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorsViewHolder {
            return ColorsViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_clothes_color_selector, null))
        }

        /**
         * Clears old flags first. Picking currentColor only records and reports it and flags no
         * row. Otherwise the first entry with a matching id is replaced by a flagged copy. If no
         * id matches, nothing is reported.
         */
        fun selectColor(colorInfo: ColorInfo) {
            clearSelection()
            // 这个商品本来就是这个颜色，那就不能再设置颜色，所以直接返回
            if (colorInfo == currentColor) {
                selectedColor = currentColor
                onColorSelected(currentColor)
                return
            }

            val colorList = colorList!!
            for (i in colorList.indices) {
                if (colorList[i].id == colorInfo.id) {
                    val selectedColorInfo = colorList[i].copy(selected = true)
                    // Insert-then-remove swaps the entry in place; for [A,B,C] with i=1 it gives
                    // [A,B',B,C] then [A,B',C], so size and order stay the same.
                    colorList.add(i, selectedColorInfo)
                    colorList.removeAt(i + 1)
                    selectedColor = selectedColorInfo
                    onColorSelected(selectedColorInfo)
                    notifyDataSetChanged()
                    break
                }
            }
        }

        /**
         * Replaces every flagged entry with an unflagged copy and asks for a refresh once per
         * entry found; with nothing flagged the list is left alone and no redraw happens.
         */
        fun clearSelection() {
            val colorList = colorList!!
            for (i in colorList.indices) {
                val colorInfo = colorList[i]
                if (colorInfo.selected) {
                    colorList.add(i, colorInfo.copy(selected = false))
                    colorList.removeAt(i + 1)
                    notifyDataSetChanged()
                }
            }
        }

        override fun onBindViewHolder(holder: ColorsViewHolder, position: Int) {
            val color = colorList!![position]
            holder.nameView.text = color.name
            holder.colorView.background = ColorDrawable(color.color)

            // Both branches set the frame and the listener, because a recycled holder keeps
            // whatever the previous binding left.
            if (color.clickable) {
                holder.wireframeView.background = holder.defaultWireframeBackground
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        TrackViewHelper.trackViewOnClick(v)
                        // 再次点击已选中的颜色时取消选择，恢复为当前颜色
                        if (selectedColor == color) {
                            clearSelection()
                            selectedColor = currentColor
                            onColorSelected(currentColor)
                        } else {
                            selectColor(color)
                        }
                    }
                })
            } else {
                holder.itemView.setOnClickListener(null)
                holder.wireframeView.setBackgroundColor(Color.WHITE)
            }

            // The marker shows only for entries that are both clickable and flagged; a flagged
            // non-clickable entry shows none.
            if (colorList!![position].clickable && colorList!![position].selected) {
                holder.selectedView.visibility = View.VISIBLE
            } else {
                holder.selectedView.visibility = View.GONE
            }
        }
    }
}
