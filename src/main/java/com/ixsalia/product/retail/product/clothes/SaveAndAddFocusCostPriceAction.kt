/*
 * Tip action for save-and-add that focuses the cost price field and selects its whole text for
 * quick replacement.
 */
package com.ixsalia.product.retail.product.clothes

import android.widget.EditText
import com.ixsalia.rhodolite.R

internal class SaveAndAddFocusCostPriceAction(private val listener: SaveAndAddClickListener) : () -> Unit {
    override fun invoke() {
        listener.activity.apply {
            findViewById<EditText>(R.id.et_cost_price).requestFocus()
            findViewById<EditText>(R.id.et_cost_price).selectAll()
        }
    }
}
