/*
 * Shows selectable color swatches plus a new-color entry, and reports each selection change to
 * clothesCallBack with the previous and the new entity. selectedPosition, an adapter position,
 * tracks the current swatch. If selectedColorId is set before binding, it preselects the swatch
 * with that color id; with no preselection, the first default swatch bound becomes selected.
 * Clicking the new-color entry calls back with no previous entity.
 */
package com.ixsalia.main.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixsalia.product.ColorSelectEntity
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper

class ReplenishmentColorAdapter(
        context: Context,
        private val colorRecyclerView: RecyclerView,
        data: ArrayList<ColorSelectEntity>,
        private val clothesCallBack: (lastColorSelectEntity: ColorSelectEntity?,
                                      nowColorSelectEntity: ColorSelectEntity) -> Unit
) : BaseMultiItemQuickAdapter<ColorSelectEntity, BaseViewHolder>(data) {

    private var selectedColorId: Long = -1L

    fun setSelectedColorId(selectedColorId: Long) {
        this.selectedColorId = selectedColorId
    }

    var selectedPosition = -1

    init {
        addItemType(ColorSelectEntity.defaultType(), R.layout.product_replenishment_color_item)
        addItemType(ColorSelectEntity.firstType(), R.layout.product_replenishment_new_color_item)
    }

    override fun convert(helper: BaseViewHolder, item: ColorSelectEntity) {
        when (helper.itemViewType) {
            ColorSelectEntity.defaultType() -> {
                helper.getView<TextView>(R.id.item_clothes_color_selector_tv_color_name).text = item.colorInfo.name
                helper.getView<View>(R.id.item_clothes_color_selector_v_color).setBackgroundColor(item.colorInfo.color)
                helper.getView<View>(R.id.item_clothes_color_selector_wireframe).setOnClickListener { view ->
                    TrackViewHelper.trackViewOnClick(view)
                    // The previous entity is null when nothing was selected (-1). The old selected
                    // view is found only if it is currently laid out; otherwise the safe call
                    // skips it.
                    val lastColor = data.getOrNull(selectedPosition)
                    getViewByPosition(colorRecyclerView, selectedPosition, R.id.item_clothes_color_selector_v_color_selected)?.isActivated = false
                    selectedPosition = helper.adapterPosition
                    getViewByPosition(colorRecyclerView, selectedPosition, R.id.item_clothes_color_selector_v_color_selected)!!.isActivated = true
                    clothesCallBack(lastColor, item)
                }
                // Each bind sets isActivated explicitly, because recycled views keep the state of
                // whatever item they showed before.
                if (selectedColorId == -1L) {
                    if (selectedPosition == -1) {
                        // The first swatch bound claims the selection and fires the callback once.
                        // Later binds see selectedPosition already set and only mirror it.
                        selectedPosition = 0
                        helper.getView<View>(R.id.item_clothes_color_selector_v_color_selected).isActivated = true
                        clothesCallBack(null, item)
                    } else {
                        helper.getView<View>(R.id.item_clothes_color_selector_v_color_selected).isActivated = helper.adapterPosition == selectedPosition
                    }
                } else {
                    if (selectedColorId == item.colorInfo.id) {
                        selectedPosition = helper.adapterPosition
                        helper.getView<View>(R.id.item_clothes_color_selector_v_color_selected).isActivated = true
                        clothesCallBack(null, item)
                        // Clearing the id makes the preselection and its callback happen only
                        // once. Later binds fall back to the selectedPosition branch.
                        selectedColorId = -1L
                    } else {
                        helper.getView<View>(R.id.item_clothes_color_selector_v_color_selected).isActivated = false
                    }
                }
            }
            ColorSelectEntity.firstType() -> {
                helper.getView<View>(R.id.item_clothes_color_selector_wireframe).setOnClickListener { view ->
                    TrackViewHelper.trackViewOnClick(view)
                    clothesCallBack(null, item)
                }
            }
            else -> {
            }
        }
    }
}
