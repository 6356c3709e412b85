/*
 * Handles the create-product click by passing three gates in order: create permission, the
 * activity's field check, and a 1000 ms repeat-click guard. If checkStockPriceAndPrice then
 * returns true, it shows a tip. Confirming the tip saves anyway, and the tip's other choice
 * focuses the cost price field. Otherwise it calls saveAll directly.
 */
package com.ixsalia.product.retail.product.clothes

import android.view.View
import com.ixsalia.db.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.EditTextHelper
import com.ixsalia.util.ToastUtil

internal class ProductCreateClickListener(
    val activity: ClothesProductEditActivity,
) : View.OnClickListener {
    override fun onClick(v: View) {
        TrackViewHelper.trackViewOnClick(v)
        if (!activity.productPermissions.hasProductCreatePermission) {
            ToastUtil.showToast(R.string.authorization_verification_return)
            return
        }
        if (!activity.check()) {
            return
        }
        if (EditTextHelper.isWithinInterval(1000L)) {
            return
        }
        if (activity.checkStockPriceAndPrice()) {
            activity.showTip(
                SaveAllConfirmAction(
                    this
                ),
                SaveAllFocusCostPriceAction(this)
            )
        } else {
            activity.saveAll()
        }
    }
}
