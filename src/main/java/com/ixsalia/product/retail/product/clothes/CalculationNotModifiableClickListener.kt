/*
 * Single click listener that records the click for tracking, then shows a toast saying the
 * system-calculated value cannot be modified.
 */
package com.ixsalia.product.retail.product.clothes

import android.view.View
import com.ixsalia.db.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.ToastUtil

internal object CalculationNotModifiableClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        TrackViewHelper.trackViewOnClick(v)
        ToastUtil.showToast(R.string.system_calculation_not_modifiable)
    }
}
