/*
 * Shows a dialog that asks for an optional bill number and passes it to the listener wrapped in a
 * ReturnedInfoEntity. Cancel just closes the dialog. Confirm reads and trims the input, dismisses
 * the dialog, and then calls the listener. The field is cleared and focused on every show.
 */
package com.ixsalia.ui;

import android.content.Context;
import android.widget.EditText;

import com.ixsalia.entity.ReturnedInfoEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;

/**
 * 退货信息：填写原销售单的流水号（可以不填），确定后交给监听方。
 */
public class ReturnedInfoDialog extends BaseDialog {

    public interface OnInfoConfirmedListener {
        void onConfirmed(ReturnedInfoEntity info);
    }

    private final EditText billNumberEdit;

    public ReturnedInfoDialog(Context context, OnInfoConfirmedListener listener) {
        super(context, R.layout.ui_returned_info_dialog);
        billNumberEdit = contentView.findViewById(R.id.ui_returned_bill_number);
        contentView.findViewById(R.id.ui_returned_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            cancel();
        });
        contentView.findViewById(R.id.ui_returned_confirm).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // The text is read before dismiss(). An empty input still reaches the listener, as an
            // empty string.
            String billNumber = billNumberEdit.getText().toString().trim();
            dismiss();
            // With a null listener, confirm only closes the dialog.
            if (listener != null) {
                listener.onConfirmed(new ReturnedInfoEntity(billNumber));
            }
        });
        setOnShowListener(dialog -> {
            // Clears the field on each show, so a reused dialog does not keep the last number
            // entered.
            billNumberEdit.setText("");
            billNumberEdit.requestFocus();
        });
    }
}
