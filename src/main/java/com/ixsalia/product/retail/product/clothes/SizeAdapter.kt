/*
 * Shows clothing sizes as a selectable list and keeps the selection in each SizeInfo's selected
 * flag. setSizes loads the sizes and selects the first one. A tap selects by code and then passes
 * the selected copy to the click listener.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper

class SizeAdapter(private val context: Context) : RecyclerView.Adapter<SizeViewHolder>() {

    private var sizes = mutableListOf<SizeInfo>()
    private var itemClickListener: ((SizeInfo) -> Unit)? = null
    /**
     * Stays uninitialised until a selectSize call finds a match; setSizes with an empty list
     * leaves it unset.
     */
    lateinit var selectedSize: SizeInfo

    private fun clearSelection() {
        for (i in sizes.indices) {
            if (sizes[i].selected) {
                sizes[i] = sizes[i].copy(selected = false)
            }
        }
    }

    fun setSizes(data: List<SizeInfo>) {
        // Copies into a new list, so selection writes never reach the caller's list.
        this.sizes = data.toMutableList()
        if (data.isNotEmpty()) {
            selectSize(data[0])
        } else {
            notifyDataSetChanged()
        }
    }

    fun setOnItemClickListener(callback: (SizeInfo) -> Unit) {
        this.itemClickListener = callback
    }

    /**
     * Clears every flag first, then marks only the first entry whose code matches; if two entries
     * share a code, the later one is never marked.
     */
    fun selectSize(sizeInfo: SizeInfo) {
        clearSelection()
        for (i in sizes.indices) {
            if (sizes[i].code == sizeInfo.code) {
                sizes[i] = sizes[i].copy(selected = true)
                selectedSize = sizes[i]
                notifyDataSetChanged()
                return
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizeViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_clothes_search_result_size, parent, false)
        return SizeViewHolder(view)
    }

    override fun onBindViewHolder(holder: SizeViewHolder, i: Int) {
        val sizeInfo = this.sizes[i]
        with(holder.itemView) {
            setOnClickListener { view ->
                TrackViewHelper.trackViewOnClick(view)
                // Selection goes by code, so the SizeInfo captured at bind time still works after
                // its list entry has been replaced by a copy.
                selectSize(sizeInfo)
                itemClickListener?.invoke(selectedSize)
            }
        }
        with(holder.nameView) {
            text = sizeInfo.name
        }
        with(holder.checkedView) {
            visibility = if (sizeInfo.selected) View.VISIBLE else View.GONE
        }
        holder.itemView.isSelected = sizeInfo.selected
    }

    override fun getItemCount(): Int = sizes.size
}
