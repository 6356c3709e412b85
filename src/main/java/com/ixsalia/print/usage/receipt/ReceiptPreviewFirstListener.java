/*
 * Adapts an account picker dialog's callbacks for the receipt preview screen. An int selection
 * goes to the activity's first-picker handler, and the boolean callback is left to DialogHelper's
 * default handling.
 */
package com.ixsalia.print.usage.receipt;

import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;

public final class ReceiptPreviewFirstListener implements AccountPickerDialog.AccountSelectListener {

    private final ReceiptPreviewActivity activity;

    public ReceiptPreviewFirstListener(ReceiptPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSelected(int type) {
        activity.onFirstPickerSelected(type);
    }

    @Override
    public void onSelected(boolean isSelected) {
        DialogHelper.onSelectedDefault(this, isSelected);
    }
}
