/*
 * Lists product variants with swatch, colour, size and stock, and tracks one selected variant by
 * ID. A tap never changes the selection itself. It reports the tapped variant to the constructor
 * callback, or null when the tapped row is the selected one. The caller applies the choice through
 * selectVariant, which rebinds only the old and new rows.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.DensityUtil

class VariantAdapter(
        private val context: Context,
        private val callback: ((ProductEntity?) -> Unit)
) : RecyclerView.Adapter<VariantViewHolder>() {

    /**
     * Null means nothing is selected; rows are compared by ID, so the selection survives
     * setVariants with new entity objects.
     */
    private var selectedId: Long? = null
    private var variants: List<ProductEntity> = emptyList()

    override fun getItemCount(): Int {
        return variants.size
    }

    fun setVariants(data: List<ProductEntity>) {
        variants = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VariantViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_clothes_search_result_variant, parent, false)
        return VariantViewHolder(view)
    }

    fun selectVariant(entity: ProductEntity?) {
        val id = entity?.ID
        // The same ID, including null to null, changes nothing and triggers no rebind.
        if (selectedId == id) return
        var oldPos = -1
        var newPos = -1
        // first positions of the previous and the new selection
        for (pos in variants.indices) {
            val item = variants[pos]
            val variantId = item.ID
            if (oldPos < 0 && selectedId != null && variantId == selectedId) {
                oldPos = pos
            }
            if (newPos < 0 && id != null && variantId == id) {
                newPos = pos
            }
        }
        // Updated before notifying, so the rebound rows read the new selection.
        selectedId = id
        if (oldPos >= 0) {
            notifyItemChanged(oldPos)
        }
        if (newPos >= 0) {
            notifyItemChanged(newPos)
        }
    }

    override fun onBindViewHolder(holder: VariantViewHolder, position: Int) {
        val variant = variants[position]
        val selected = selectedId != null && variant.ID == selectedId
        holder.itemView.isActivated = selected
        holder.itemView.isSelected = selected
        holder.checkedView.visibility = if (selected) View.VISIBLE else View.GONE
        // The swatch size is fixed at 48dp converted to pixels, not taken from the view's layout
        // params.
        holder.colorView.background = ColorSwatchDrawable(variant.clothesSizeInfo.color.color, DensityUtil.dpToPx(context, 48f), DensityUtil.dpToPx(context, 48f), 4f)
        holder.colorNameView.text = variant.clothesSizeInfo.color.name
        holder.sizeNameView.text = variant.clothesSizeInfo.size.name
        holder.stockView.text = context.getString(R.string.clothes_search_stock, variant.quantityString)
        holder.itemView.contentDescription = context.getString(R.string.clothes_search_variant_description, variant.clothesSizeInfo.color.name, variant.clothesSizeInfo.size.name, variant.quantityString)
        holder.itemView.setOnClickListener { view ->
            TrackViewHelper.trackViewOnClick(view)
            // A tap on the selected row asks for deselection by sending null; the captured flag
            // stays current because selectVariant rebinds the rows whose state it changes.
            callback.invoke(if (selected) null else variant)
        }
    }
}
