/*
 * Picker callbacks for the product range dialog: a tapped position is stored at once through
 * ScaleSettingActivity.saveProductRange, using the same items array the dialog shows, and the
 * bottom button press is handed to DialogHelper.
 */
package com.ixsalia.setting.scale.activty;

import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;

public final class ProductRangeSelectListener implements AccountPickerDialog.AccountSelectListener {
    private final ScaleSettingActivity activity;
    private final String[] items;

    public ProductRangeSelectListener(ScaleSettingActivity activity, String[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onItemSelected(int position) {
        activity.saveProductRange(items, position);
    }

    @Override
    public void onBottomButtonClick(boolean isSave) {
        DialogHelper.onBottomButtonClick(this, isSave);
    }
}
