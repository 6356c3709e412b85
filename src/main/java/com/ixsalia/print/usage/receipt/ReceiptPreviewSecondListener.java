package com.ixsalia.print.usage.receipt;

import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;

/**
 * Adapts an account picker dialog's callbacks for the receipt preview screen. An int selection
 * goes to the activity's second-picker handler, and the boolean callback is left to DialogHelper's
 * default handling.
 */
public final class ReceiptPreviewSecondListener implements AccountPickerDialog.AccountSelectListener {

    private final ReceiptPreviewActivity activity;

    public ReceiptPreviewSecondListener(ReceiptPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSelected(int type) {
        activity.onSecondPickerSelected(type);
    }

    @Override
    public void onSelected(boolean isSelected) {
        DialogHelper.onSelectedDefault(this, isSelected);
    }
}
