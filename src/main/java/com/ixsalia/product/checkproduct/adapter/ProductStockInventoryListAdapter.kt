/*
 * Binds inventory-check SKUs into rows through BaseQuickAdapter, filling name, barcode, color,
 * size and original quantity for every item. Enabled items also show quantity, a change value and
 * a reason label; disabled items get blanks in those three fields.
 */
package com.ixsalia.product.checkproduct.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixsalia.db.entity.ProductSku
import com.ixsalia.rhodolite.R

class ProductStockInventoryListAdapter: BaseQuickAdapter<ProductSku, BaseViewHolder>(R.layout.item_product_stock_inventory) {

    /**
     * Must be set through setStringArray before any enabled item is bound, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stringArray: Array<String>

    fun setStringArray(stringArray: Array<String>) {
        this.stringArray = stringArray
    }

    override fun convert(helper: BaseViewHolder, item: ProductSku) {
        if (item.isEnabled) {
            // Change is quantity minus unitPrice, so 12 and 10 give 2; the reason text is
            // stringArray[count], so count must be a valid index into the array.
            helper.setText(R.id.tv_create_stock_inventory_product_name, item.name)
                .setText(R.id.tv_create_stock_inventory_product_barcode, item.barcode)
                .setText(R.id.tv_create_stock_inventory_product_color, item.color.name)
                .setText(R.id.tv_create_stock_inventory_product_size, item.size.name)
                .setText(R.id.tv_create_stock_inventory_original_qty, item.unitPriceText)
                .setText(R.id.tv_create_stock_inventory_quantity, item.quantityText)
                .setText(R.id.tv_create_stock_inventory_change_quantity, (item.quantity - item.unitPrice).toString())
                .setText(R.id.tv_create_stock_inventory_reason, stringArray[item.count])
        } else {
            // Blanks are set explicitly because a recycled holder may still show an enabled item's
            // text.
            helper.setText(R.id.tv_create_stock_inventory_product_name, item.name)
                .setText(R.id.tv_create_stock_inventory_product_barcode, item.barcode)
                .setText(R.id.tv_create_stock_inventory_product_color, item.color.name)
                .setText(R.id.tv_create_stock_inventory_product_size, item.size.name)
                .setText(R.id.tv_create_stock_inventory_original_qty, item.unitPriceText)
                .setText(R.id.tv_create_stock_inventory_quantity, "")
                .setText(R.id.tv_create_stock_inventory_change_quantity, "")
                .setText(R.id.tv_create_stock_inventory_reason, "")
        }

    }

}
