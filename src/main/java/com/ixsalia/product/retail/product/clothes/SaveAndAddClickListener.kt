/*
 * Handles the save-and-add click with the same gates used for creating: create permission, the
 * field check, then a 1000 ms repeat-click guard. If checkStockPriceAndPrice returns true, a tip
 * lets the user either save and add anyway or jump to the cost price field. Otherwise it saves and
 * adds directly.
 */
package com.ixsalia.product.retail.product.clothes

import android.view.View
import com.ixsalia.db.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.EditTextHelper
import com.ixsalia.util.ToastUtil

internal class SaveAndAddClickListener(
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
                SaveAndAddConfirmAction(this),
                SaveAndAddFocusCostPriceAction(this)
            )
        } else {
            activity.saveAndAdd()
        }
    }
}
