/*
 * Shows the receipt print failure toast as a reusable Runnable.
 */
package com.ixsalia.main.replenishment

import com.ixsalia.util.ToastUtil
import com.ixsalia.vip.R

internal object PrintFailedToast : Runnable {
    override fun run() {
        ToastUtil.showToast(R.string.printer_notify_receipt_print_failed)
    }
}
