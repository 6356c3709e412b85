/*
 * Picker callbacks for the barcode scale type dialog that forward to the activity's presenter:
 * each tapped item goes to selectBarcodeScaleType, and only a save press commits through
 * saveBarcodeScaleType.
 */
package com.ixsalia.setting.scale.activty;

import android.util.Log;

import com.ixsalia.ui.dialog.AccountPickerDialog;

class BottomButtonListener implements AccountPickerDialog.AccountSelectListener {
    final ScaleSettingActivity activity;

    BottomButtonListener(ScaleSettingActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemSelected(int pId) {
        activity.mPresenter.selectBarcodeScaleType(pId);
    }

    @Override
    public void onBottomButtonClick(boolean isSave) {
        Log.d("onBottomButtonOnClick", "isSave: " +isSave);
        // A non-save press is only logged.
        if (isSave) {
            activity.mPresenter.saveBarcodeScaleType();
        }
    }
}
