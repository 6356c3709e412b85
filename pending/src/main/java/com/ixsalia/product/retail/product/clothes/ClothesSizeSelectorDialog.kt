/*
 * Drives the two lists of a size-picker dialog: SizeTypeAdapter shows size groups and
 * SizeDetailsAdapter shows the sizes of one group. Clicking a group clears every group's mark,
 * marks that group and passes its groupId and size list to callback. SizeDetailsAdapter marks one
 * size at a time and reports it with its groupId through callback. It reports defaultSize with
 * groupId -1 when the default is picked or the marked size is clicked again. Both adapters record
 * selection as a selected flag on copies swapped into their lists, and context, the list and
 * callback must be assigned before the RecyclerView queries the adapter.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper

//选择规格弹窗
class ClothesSizeSelectorDialog {

    class SizeTypeAdapter : RecyclerView.Adapter<SizeHolder>() {
        /**
         * Like groups and callback, this is lateinit, so reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        lateinit var groups: MutableList<DataGroup>
        lateinit var callback: (groupId: Long, size: List<SizeInfo>)->Unit

        override fun getItemCount(): Int = groups.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizeHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_dialog_clothes_size_type, null)
            return SizeHolder(view)
        }

        /**
         * Matches by groupId rather than by object, so a group captured at bind time still finds
         * its current copy after earlier swaps. Only the first match is marked and reported.
         */
        fun select(group: DataGroup) {
            reset()
            groups.indices.forEach { index ->
                if(groups[index].data.groupId == group.data.groupId) {
                    val newGroup = groups[index].copy(selected = true)
                    // Adding at index shifts the old item to index + 1, which is then removed. At
                    // index 2, the new copy lands at 2 and the old one moves to 3 and is dropped,
                    // so the list size never changes.
                    groups.add(index, newGroup)
                    groups.removeAt(index + 1)
                    callback(newGroup.data.groupId, newGroup.data.sizeInfo)
                    notifyDataSetChanged()
                    return
                }
            }
        }
        //重置
        fun reset() {
            // Each element is swapped for an unselected copy, and the adapter is notified once per
            // element.
            groups.indices.forEach { index ->
                groups.add(index,groups[index].copy(selected = false))
                groups.removeAt(index + 1)
                notifyDataSetChanged()
            }
        }

        override fun onBindViewHolder(holder: SizeHolder, position: Int) {
            val group = groups[position]
            holder.name.text = group.data.name
            holder.itemView.setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                select(group)
            }
            // The selected flag drives the name view's selected state.
            holder.name.isSelected = group.selected
        }
    }

    class SizeDetailsAdapter : RecyclerView.Adapter<SizeHolder>() {
        lateinit var context: Context
        lateinit var sizes: MutableList<SizeInfo>
        lateinit var callback: (SizeSelection)->Unit
        /**
         * After select, this holds the same object stored in sizes, so the click check in
         * onBindViewHolder can detect a second click on the marked size.
         */
        private var selectedSize: SizeInfo? = null
        var defaultSize: SizeInfo? = null
        /**
         * Sent with each non-default selection. Fallbacks to the default send -1 instead.
         */
        var groupId: Long = 0L

        override fun getItemCount(): Int = sizes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizeHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_dialog_clothes_size_detail, null)
            return SizeHolder(view)
        }

        fun select(size: SizeInfo) {
            reset()
            // Runs after reset(), so picking the default size leaves nothing marked and falls
            // back to the default size. The comparison is data-class equality,
            // so the selected flag must also match.
            if(defaultSize == size) {
                selectedSize = defaultSize
                callback(SizeSelection(-1L,defaultSize))
                return
            }
            sizes.indices.forEach { index ->
                if(sizes[index].code == size.code) {
                    val newSize = sizes[index].copy(selected = true)
                    sizes.add(index,newSize)
                    sizes.removeAt(index + 1)
                    selectedSize = newSize
                    callback(SizeSelection(groupId,newSize))
                    notifyDataSetChanged()
                    return
                }
            }
        }

        fun reset() {
            sizes.indices.forEach { index ->
                sizes.add(index,sizes[index].copy(selected = false))
                sizes.removeAt(index + 1)
                notifyDataSetChanged()
            }
        }

        override fun onBindViewHolder(holder: SizeHolder, position: Int) {
            holder.name.text = sizes[position].name
            holder.itemView.setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                // Clicking the selected size falls back to the default size
                if(selectedSize == sizes[position]){
                    // Unmarks every size before falling back, so no row stays highlighted.
                    reset()
                    selectedSize = defaultSize
                    callback(SizeSelection(-1L,defaultSize))
                }else {
                    select(sizes[position])
                }
            }
            holder.itemView.isSelected = sizes[position].selected
        }
    }

    class SizeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_name)
    }
}
