/*
 * Binds each ProductEntity in the stock search list to one row, filling in its barcode, display
 * name, color/size, price and stock quantity.
 */
package com.ixsalia.main

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.rhodolite.R

/**
 * Every row inflates the same item layout.
 */
class PosActivityStockSearchAdapter(data: List<ProductEntity>?) : BaseQuickAdapter<ProductEntity,
        BaseViewHolder>(R.layout.pos_retail_search_stock_lv_item, data) {

    override fun convert(holder: BaseViewHolder, item: ProductEntity) {
        val clothesSizeInfo = item.clothesSizeInfo
        // Missing color or size names become empty text, so an item without size info shows "/",
        // and color Red with no size shows "Red/".
        holder.setText(R.id.tvPosBarcode, item.barcode)
            .setText(R.id.tvPosProductName, item.nameOfListShow)
            .setText(
                R.id.v_product_color_size, String.format(
                    "%s/%s",
                    clothesSizeInfo?.color?.name ?: "",
                    clothesSizeInfo?.size?.name ?: ""
                )
            )
            .setText(R.id.tvPosPrice, item.priceString)
            .setText(R.id.tvPosStock, item.quantityString)
    }
}
