/*
 * Tip confirm action that runs save-and-add on the listener's activity.
 */
package com.ixsalia.product.retail.product.clothes

internal class SaveAndAddConfirmAction(private val listener: SaveAndAddClickListener) : () -> Unit {
    override fun invoke() {
        listener.activity.saveAndAdd()
    }
}
