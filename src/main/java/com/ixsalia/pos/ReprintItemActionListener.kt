/*
 * Handles the three item actions from ReprintActivity's adapter by taking the order at the clicked
 * position and calling back into the activity. The info click runs in a coroutine launched from
 * the activity: it shows a dialog, loads the order, hides the dialog, and then either opens the
 * settle order detail or shows the request error.
 */
package com.ixsalia.pos

import com.ixsalia.log.TrackLogger
import com.ixsalia.main.ShopSyncHelper
import kotlinx.coroutines.launch

class ReprintItemActionListener(private val activity: ReprintActivity) :
        ReprintActivity.ReprintAdapter.OnItemActionListener {

    override fun onInfoClick(position: Int) {
        activity.launch {
            val order = activity.adapter!!.getItem(position)
            activity.showDialog()
            val response = activity.loadOrder(order)
            activity.hideDialog()
            if (response.isSuccess()) {
                try {
                    // A null detail shows no dialog; an exception while building or showing it is
                    // logged and not rethrown.
                    ShopSyncHelper.buildSettleOrderDetail(order)?.let {
                        SettleOrderDetailDialog(activity.activity, it).apply {
                            setOnDismissListener {
                                // Redraws every row once the detail dialog closes.
                                activity.adapter!!.notifyDataSetChanged()
                            }
                            show()
                        }
                    }
                } catch (e: Exception) {
                    TrackLogger.trackException(e)
                }
            } else {
                activity.showRequestErrorMessage(response)
            }
        }
    }

    override fun onReceiptPrintClick(position: Int) {
        activity.receiptPrint(activity.adapter!!.getItem(position))
    }

    override fun onTagPrintClick(position: Int) {
        activity.tagPrint(activity.adapter!!.getItem(position))
    }
}
