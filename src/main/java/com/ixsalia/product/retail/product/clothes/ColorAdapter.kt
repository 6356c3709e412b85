/*
 * Shows colour groups as swatch rows, with at most one row marked selected. setGroups hands the
 * list over. A row tap runs selectGroup and then the click listener with the newly selected copy.
 * selectedGroup can be read only after selectGroup has found a match.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper

class ColorAdapter(private val context: Context) : RecyclerView.Adapter<ColorViewHolder>() {

    /**
     * Holds the very list passed to setGroups, so selection changes also replace elements in the
     * caller's list.
     */
    private var groups = mutableListOf<ColorGroup>()
    private var itemClickListener: ((ColorGroup) -> Unit)? = null
    /**
     * Set only when selectGroup finds a match; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectedGroup: ColorGroup

    private fun clearSelection() {
        for (i in groups.indices) {
            if (groups[i].selected) {
                groups[i] = groups[i].copy(selected = false)
            }
        }
    }

    fun setGroups(list: MutableList<ColorGroup>) {
        this.groups = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(callback: (ColorGroup) -> Unit) {
        this.itemClickListener = callback
    }

    /**
     * Matches by colorInfo.id rather than by equality, so a stale copy captured at bind time still
     * finds its row. If nothing matches, every flag stays cleared and selectedGroup keeps its old
     * value.
     */
    fun selectGroup(group: ColorGroup) {
        clearSelection()
        for (i in groups.indices) {
            if (groups[i].colorInfo.id == group.colorInfo.id) {
                groups[i] = groups[i].copy(selected = true)
                selectedGroup = groups[i]
                notifyDataSetChanged()
                return
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_clothes_search_result_color, parent, false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, i: Int) {
        val group = this.groups[i]
        with(holder.itemView) {
            // The listener is replaced on every bind because the group it captures belongs to this
            // position.
            setOnClickListener { view ->
                TrackViewHelper.trackViewOnClick(view)
                selectGroup(group)
                itemClickListener?.invoke(selectedGroup)
            }
        }
        with(holder.colorView) {
            val size = layoutParams
            background = ColorSwatchDrawable(group.colorInfo.color, size.width, size.height, 6f)
        }
        with(holder.nameView) {
            text = group.colorInfo.name
        }
        with(holder.checkedView) {
            visibility = if (group.selected) View.VISIBLE else View.GONE
        }
        holder.itemView.isSelected = group.selected
    }

    override fun getItemCount(): Int = groups.size
}
