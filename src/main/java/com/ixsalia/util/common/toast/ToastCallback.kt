/*
 * Callback that receives a toast whose display hit a bad window token.
 */
package com.ixsalia.util.common.toast

import android.widget.Toast

interface ToastCallback {
    /**
     * 出现了不可抗拒的Exception
     */
    fun onBadToken(toast: Toast)
}
