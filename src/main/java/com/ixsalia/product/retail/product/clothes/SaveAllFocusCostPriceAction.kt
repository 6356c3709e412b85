/*
 * Tip action that focuses the cost price field and selects all its text, so the value can be
 * retyped at once.
 */
package com.ixsalia.product.retail.product.clothes

import android.widget.EditText
import com.ixsalia.rhodolite.R

internal class SaveAllFocusCostPriceAction(
    private val listener: ProductCreateClickListener,
) : () -> Unit {
    override fun invoke() {
        listener.activity.apply {
            findViewById<EditText>(R.id.et_cost_price).requestFocus()
            findViewById<EditText>(R.id.et_cost_price).selectAll()
        }
    }
}
