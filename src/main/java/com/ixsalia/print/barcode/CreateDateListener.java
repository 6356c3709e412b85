/*
 * Receives the date picked in the creation-date dialog, writes it into the presenter's createDate
 * and date row, and redraws the preview so the label shows that date.
 */
package com.ixsalia.print.barcode;

import android.widget.TextView;

import com.ixsalia.ui.dialog.DateTimePickerDialog;

class CreateDateListener implements DateTimePickerDialog.OnDateTimeSelectListener {
    final BarcodeTagPresenter owner;

    CreateDateListener(BarcodeTagPresenter owner) {
        this.owner = owner;
    }

    @Override
    public void onSelected(TextView activeText, String formatTimeFormat, long timeStamp) {
        // The stamp is also kept as the row's tag, as the row's click handler does.
        owner.createDate = timeStamp;
        owner.createDateRow.valueText.setText(formatTimeFormat);
        owner.createDateRow.valueText.setTag(timeStamp);
        owner.refreshPreview();
    }

    @Override
    public boolean isSelectionInvalid(TextView activeText, String formatTimeFormat, long timeStamp) {
        // Never intercepts, so every selection reaches onSelected.
        return false;
    }
}
