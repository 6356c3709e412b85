/*
 * Adapts two lambdas to the confirm dialog callback: a positive click runs onPositive and a
 * negative click runs onNegative.
 */
package com.ixsalia.product.retail.product.clothes

import com.ixsalia.ui.dialog.ConfirmDialog

class ConfirmDialogCallback internal constructor(
    private val onPositive: () -> Unit,
    private val onNegative: () -> Unit,
) : ConfirmDialog.ConfirmCallback {
    override fun onPositiveClick() {
        onPositive()
    }

    override fun onNegativeClick() {
        onNegative()
    }

    /**
     * A neutral click does nothing.
     */
    override fun onNeutralClick() {
    }
}
