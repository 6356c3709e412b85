/*
 * Handles the edit-product click. It first checks edit permission and runs the field check, then
 * collects the update data and validates it with checkAddProductAndEdit. If the first flag is
 * true, it stops with an empty-quantity toast. If there is a second or third entry, it shows a tip
 * whose confirm submits anyway and whose other choice focuses that entry. Otherwise it submits the
 * edit directly.
 */
package com.ixsalia.product.retail.product.clothes

import android.view.View
import com.ixsalia.db.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.EditTextHelper
import com.ixsalia.util.ToastUtil
import com.ixsalia.util.common.ToastHelper

internal class ProductEditClickListener(
    val activity: ClothesProductEditActivity,
) : View.OnClickListener {
    override fun onClick(v: View) {
        TrackViewHelper.trackViewOnClick(v)
        if (!activity.productPermissions.hasProductEditPermission) {
            ToastUtil.showToast(R.string.authorization_verification_return)
            return
        }
        if (!activity.check()) {
            return
        }
        // No new parent is created here, so the edit is submitted without one
        val newParentID: String? = null
        val updateData = activity.getUpdateData()
        // Validation receives the third and then the first part of the update data.
        val checkAddProduct = activity.checkAddProductAndEdit(updateData.third, updateData.first)
        if (checkAddProduct.first) {
            ToastHelper.showToast(activity.getActivity(), com.ixsalia.meituan.R.string.empty_qty_tip)
            return
        }
        // The repeat-click guard runs only after every validation step has passed.
        if (EditTextHelper.isWithinInterval(1000L)) {
            return
        }
        if (checkAddProduct.second != null || checkAddProduct.third != null) {
            activity.showTip(
                SubmitEditConfirmAction(
                    this,
                    updateData,
                    newParentID
                ),
                RequestSelectFocusAction(this, checkAddProduct)
            )
        } else {
            activity.submitEdit(updateData, newParentID)
        }
    }
}
