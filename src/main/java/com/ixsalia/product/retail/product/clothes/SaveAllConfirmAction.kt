/*
 * Tip confirm action that saves everything through the create listener's activity.
 */
package com.ixsalia.product.retail.product.clothes

internal class SaveAllConfirmAction(private val listener: ProductCreateClickListener): () -> Unit {
    override fun invoke() {
        listener.activity.saveAll()
    }
}
