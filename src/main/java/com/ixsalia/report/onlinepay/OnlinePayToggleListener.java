/*
 * Passes the position picked in an account picker dialog to the report activity's
 * changeFilterBusinessMode, and hands the dialog's state changes to DialogHelper with this
 * listener as the source.
 */
package com.ixsalia.report.onlinepay;

import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;

public final class OnlinePayToggleListener implements AccountPickerDialog.AccountSelectListener {

    private final OnlinePayReportActivity activity;

    public OnlinePayToggleListener(OnlinePayReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(int position) {
        activity.changeFilterBusinessMode(position);
    }

    @Override
    public void onStateChanged(boolean state) {
        DialogHelper.onStateChanged(this, state);
    }

}
