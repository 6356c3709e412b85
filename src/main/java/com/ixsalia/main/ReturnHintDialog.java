/*
 * Wraps ConfirmDialog so that only the positive button runs the caller's listener, while cancel
 * and neutral do nothing. The title, message and button labels are all set from string resources
 * in the constructor.
 */
package com.ixsalia.main;

import android.content.Context;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.ConfirmDialog;

/**
 * 非店主退货前的提示：确认后才继续退货，取消则不退
 */
public class ReturnHintDialog extends ConfirmDialog {

    public interface OnConfirmListener {
        void onConfirm();
    }

    public ReturnHintDialog(Context context, final OnConfirmListener listener) {
        super(context, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                listener.onConfirm();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onNeutral() {
            }
        });
        setTitleText(context.getString(R.string.return_hint_title));
        setMessage(context.getString(R.string.return_hint_message));
        setPositiveText(context.getString(R.string.return_hint_confirm));
        // The negative label reuses the settlement dialog's cancel string.
        setNegativeText(context.getString(R.string.settlement_cancel));
    }
}
