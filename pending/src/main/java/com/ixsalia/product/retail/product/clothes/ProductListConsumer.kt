/*
 * Rx consumer that hands each emitted list of clothes product types to the activity's list handler
 * unchanged.
 */
package com.ixsalia.product.retail.product.clothes

import io.reactivex.functions.Consumer

internal class ProductListConsumer(
    private val handler: ClothesProductEditActivity.ProductListHandler,
) : Consumer<List<ClothesProductEditViewModel.ClothesProductType>> {
    override fun accept(t: List<ClothesProductEditViewModel.ClothesProductType>) {
        handler.handle(t)
    }
}
