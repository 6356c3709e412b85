/*
 * Tip confirm action that submits the update triple and parent ID captured at click time, going
 * past the validation warning.
 */
package com.ixsalia.product.retail.product.clothes

import com.ixsalia.entity.ProductDialogEntity

internal class SubmitEditConfirmAction(
    private val listener: ProductEditClickListener,
    private val pair: Triple<List<ProductDialogEntity>, List<ProductDialogEntity>, MutableList<ProductDialogEntity>>,
    private val newParentID: String?,
) : () -> Unit {
    override fun invoke() {
        listener.activity.submitEdit(pair, newParentID)
    }
}
