/*
 * Tip action that moves focus to the entry flagged by edit validation. It prefers the second slot
 * over the third and does nothing when both are null.
 */
package com.ixsalia.product.retail.product.clothes

import com.ixsalia.entity.ProductDialogEntity

internal class RequestSelectFocusAction(
    private val listener: ProductEditClickListener,
    private val checkAddProduct: Triple<Boolean, ProductDialogEntity?, ProductDialogEntity?>,
) : () -> Unit {
    override fun invoke() {
        listener.activity.apply {
            val second = checkAddProduct.second
            val third = checkAddProduct.third
            if (second != null) {
                requestSelectViewFocus(second)
            } else if (third != null) {
                requestSelectViewFocus(third)
            }
        }
    }
}
