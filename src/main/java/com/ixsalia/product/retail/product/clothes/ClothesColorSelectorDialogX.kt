/*
 * Shows a full-screen dialog with a seven-column grid of colors loaded through
 * ColorCreateViewModel, and returns the user's pick of one or more colors when they confirm.
 * Construction wires the buttons and the grid, requests the color list, and when the matching
 * message arrives, pads the list with placeholders and hands it to ColorsAdapter. The adapter owns
 * the selection state. Each toggle replaces the item with a copy carrying the new selected flag,
 * and the adapter reports its selected list through a lambda that the dialog copies into its own
 * list. Confirm passes that copy to the callback set by setCallback.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixsalia.product.models.ClothesColors
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.kyanite.view.product.color.ColorCreateViewModel
import com.ixsalia.kyanite.view.product.color.ColorProvider
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog

class ClothesColorSelectorDialogX(context: Context) :
    BaseDialog(context, R.layout.dialog_clothes_color_selector, com.ixsalia.db.R.style.dialog_fullscreenTranslucent) {

    private val spanCount = 7
    /**
     * Mirrors the adapter's selected list and is refreshed on every selection change the adapter
     * reports; this is what confirm hands to the callback.
     */
    private val selectedColors = mutableListOf<ColorInfo>()
    private val viewModel by lazy { ColorCreateViewModel() }
    /**
     * Defaults to a no-op, so confirming before setCallback only dismisses the dialog.
     */
    private var callback: (List<ColorInfo>) -> Unit = {}
    private val adapter = ColorsAdapter(context) {
        selectedColors.clear()
        selectedColors.addAll(it)
    }

    init {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // An empty selection is reported as a one-item list holding a default ColorInfo, not
            // as an empty list.
            callback(if (selectedColors.isEmpty()) mutableListOf(ColorInfo()) else selectedColors)
            dismiss()
        }
        val layoutManager = GridLayoutManager(context, spanCount)
        findViewById<RecyclerView>(R.id.rv_clothes_color_selector).run {
            addItemDecoration(GridSpacingItemDecoration(spanCount, 10, true))
            this.layoutManager = layoutManager
            adapter = this@ClothesColorSelectorDialogX.adapter
        }
        viewModel.getColorList()
        // Only messages whose what equals the color-list code are handled, and their payload is
        // cast to a mutable ColorInfo list.
        viewModel.message.subscribe { it: HandlerMessage ->
            if (it.what == ColorProvider.CONFIG.colorListWhat()) {
                val data = it.obj as MutableList<ColorInfo>
                adapter.replaceColors(addPlaceholders(data))
            }
        }
    }

    fun clearSelection() {
        adapter.clearSelection()
    }

    override fun show() {
        // Set before showing so that touches outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false)
        super.show()
    }

    fun setMultiSelect(select: Boolean) {
        adapter.multiSelect = select
    }

    fun setCallback(callback: (List<ColorInfo>) -> Unit) {
        this.callback = callback
    }

    fun selectColor(colorInfo: ColorInfo) {
        // Clearing first makes the given color the only selection even in multi-select mode; the
        // adapter matches it by id and stores its own copy from the list.
        adapter.clearSelection()
        adapter.selectColor(colorInfo)
    }

    /**
     * 在第4、5、6位插入3个占位色
     */
    private fun addPlaceholders(data: List<ColorInfo>): List<ColorInfo> {
        val newData = ArrayList<ColorInfo>()
        // Each insert at index i lands just before the item added last. For items a0..a9 the
        // result is a0..a3, then three placeholders at indexes 4 to 6, then a4..a9, so the first
        // seven-column row holds four real colors. Lists of five or six items get one or two
        // placeholders, and shorter lists get none.
        for (i in 0..data.lastIndex) {
            newData.add(data[i])
            if (i in 4..6) {
                newData.add(i, ColorInfo(ClothesColors.NONE.first, "", false, false))
            }
        }
        return newData
    }

    inner class ColorsAdapter(
        private val context: Context,
        private val callback: (List<ColorInfo>) -> Unit
    ) :
        RecyclerView.Adapter<ColorsViewHolder>() {

        var colors = mutableListOf<ColorInfo>()
        /**
         * Holds the selected copies; onBindViewHolder finds an item here by data-class equality,
         * which works because every selection change rebinds with the copied item.
         */
        private var selectedColors = mutableListOf<ColorInfo>()
        /**
         * Default value that selectColor ignores, so the blank ColorInfo that confirm produces for
         * an empty selection selects nothing if passed back in.
         */
        private val blankColor = ColorInfo()
        var multiSelect = true

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorsViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_clothes_color_selector, null)
            return ColorsViewHolder(view)
        }

        override fun getItemCount(): Int {
            return colors.size
        }

        override fun onBindViewHolder(holder: ColorsViewHolder, position: Int) {
            val colorInfo = colors[position]
            holder.getNameView().text = colorInfo.name
            holder.getColorView().background = ColorDrawable(colorInfo.color)
            // Entries that are not clickable get a white frame and no listener; the listener is
            // cleared explicitly because holders are recycled across positions.
            if (colorInfo.clickable) {
                holder.getWireframeView().background = holder.defaultWireframeBackground
                holder.itemView.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(it)
                    if (selectedColors.contains(colorInfo)) {
                        deselectColor(colorInfo)
                    } else {
                        selectColor(colorInfo)
                    }
                }
            } else {
                holder.itemView.setOnClickListener(null)
                holder.getWireframeView().background = ColorDrawable(Color.WHITE)
            }
            // The selected mark shows only for items that are both clickable and selected.
            if (colors[position].clickable && colors[position].selected) {
                holder.getLabelView().visibility = View.VISIBLE
            } else {
                holder.getLabelView().visibility = View.GONE
            }
        }

        fun replaceColors(data: List<ColorInfo>) {
            colors.clear()
            colors.addAll(data)
            notifyDataSetChanged()
        }

        fun selectColor(colorInfo: ColorInfo) {
            if (colorInfo == blankColor) return
            // Matches by id. In single-select mode clearSelection empties selectedColors before
            // the check, so in both modes the first match is added and the loop stops there.
            for (index in 0..colors.lastIndex) {
                val info = colors[index]
                if (info.id == colorInfo.id) {
                    if (!multiSelect) {
                        clearSelection()
                    }
                    val selected = info.copy(selected = true)
                    // Adding at index and then removing index + 1 replaces the item in place with
                    // its selected copy.
                    colors.add(index, selected)
                    colors.removeAt(index + 1)
                    notifyDataSetChanged()
                    if (multiSelect || selectedColors.isEmpty()) {
                        selectedColors.add(selected)
                        break
                    }
                }
            }
            // Passes the adapter's own list; the dialog copies its contents instead of keeping the
            // reference.
            callback(selectedColors)
        }

        fun deselectColor(colorInfo: ColorInfo) {
            for (index in 0..colors.lastIndex) {
                val info = colors[index]
                // Unlike selectColor, this does not stop at the first match, so every selected
                // item sharing the id is unselected.
                if (info.id == colorInfo.id && info.selected) {
                    info.copy(selected = false).let {
                        colors.add(index, it)
                        colors.removeAt(index + 1)
                        removeFromSelected(it)
                        notifyDataSetChanged()
                    }
                }
            }
            callback(selectedColors)
        }

        /**
         * Removes every selected entry with the same id, using the iterator so that removal during
         * traversal is allowed.
         */
        fun removeFromSelected(colorInfo: ColorInfo) {
            val iterator = selectedColors.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().id == colorInfo.id) {
                    iterator.remove()
                }
            }
        }

        fun clearSelection() {
            // Replaces each selected item in place with an unselected copy, then empties
            // selectedColors.
            for (index in 0..colors.lastIndex) {
                val info = colors[index]
                if (info.selected) {
                    info.copy(selected = false).let {
                        colors.add(index, it)
                        colors.removeAt(index + 1)
                        notifyDataSetChanged()
                    }
                }
            }
            selectedColors.clear()
        }
    }

    inner class ColorsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val colorView: View = itemView.findViewById(R.id.item_clothes_color_selector_v_color)
        private val nameView: TextView = itemView.findViewById(R.id.item_clothes_color_selector_tv_color_name)
        private val wireframeView: View = itemView.findViewById(R.id.item_clothes_color_selector_wireframe)
        private val labelView: View = itemView.findViewById(R.id.item_clothes_color_selector_v_color_selected)
        /**
         * Captured at creation, before any bind swaps in white, so a recycled holder can restore
         * the layout's own frame for clickable items.
         */
        val defaultWireframeBackground = wireframeView.background

        fun getWireframeView(): View {
            return wireframeView
        }

        fun getNameView(): TextView {
            return nameView
        }

        fun getColorView(): View {
            return colorView
        }

        fun getLabelView(): View {
            return labelView
        }
    }
}
