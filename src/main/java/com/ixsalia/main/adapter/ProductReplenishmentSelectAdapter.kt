/*
 * Lists replenishment products in a single row layout, highlights one selected row and registers a
 * child click on each row's container. The product name shows only on header rows, so the rows of
 * one product display it once.
 */
package com.ixsalia.main.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.rhodolite.R
import java.util.ArrayList

class ProductReplenishmentSelectAdapter(
        data: ArrayList<PosActivityProductEntity>
) : BaseQuickAdapter<PosActivityProductEntity, BaseViewHolder>(
        R.layout.product_replenishment_select_item, data
) {
    private var selectedPosition = 0

    private var barcodeVisible = true

    override fun convert(baseViewHolder: BaseViewHolder, productEntity: PosActivityProductEntity) {
        baseViewHolder.setText(R.id.tv_main_product_name, if (productEntity.isProductHeader) productEntity.name else "")
                .setText(R.id.tv_main_product_color_size, productEntity.clothesSizeInfo.colorSizeNameString)
                .setText(R.id.tv_main_product_qty, productEntity.salesVolumesString)
                .setText(R.id.tv_main_purchase_amount, productEntity.amountString)
                .addOnClickListener(R.id.ll_stock_manage_item)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, positions: Int) {
        super.onBindViewHolder(holder, positions)
        // The highlight compares the raw adapter position. setSelectedPosition does not refresh
        // rows, so callers must notify the adapter afterwards.
        holder.getView<View>(R.id.ll_stock_manage_item)?.isActivated = positions == selectedPosition

        // The safe calls skip any row whose layout lacks these views.
        holder.getView<View>(R.id.tv_stock_manage_barcode)?.run { visibility = if (barcodeVisible) View.VISIBLE else View.GONE }
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }
}
