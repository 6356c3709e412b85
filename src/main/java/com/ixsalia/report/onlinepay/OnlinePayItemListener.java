/*
 * Passes the position picked in an account picker dialog to the report activity's
 * changeFilterOrderStatusMode, and hands the dialog's state changes to DialogHelper with this
 * listener as the source.
 */
package com.ixsalia.report.onlinepay;

import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;

public final class OnlinePayItemListener implements AccountPickerDialog.AccountSelectListener {

    private final OnlinePayReportActivity activity;

    public OnlinePayItemListener(OnlinePayReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(int position) {
        activity.changeFilterOrderStatusMode(position);
    }

    @Override
    public void onStateChanged(boolean state) {
        DialogHelper.onStateChanged(this, state);
    }
}
