/*
 * Callbacks for a product list screen: setNewProductData replaces its list, addProductData appends
 * a page with paging flags.
 */
package com.ixsalia.main.replenishment

import com.ixsalia.main.ProductMultiItem
import com.ixsalia.product.importing.BaseView

interface ReplenishmentView : BaseView {
    fun addProductData(products: List<ProductMultiItem>, begin: Int, showEmpty: Boolean, hasMore: Boolean)
    fun setNewProductData(products: List<ProductMultiItem>)
}
