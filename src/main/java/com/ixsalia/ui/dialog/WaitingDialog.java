/*
 * Dialog with a spinner and a message line; a touch outside does not close it.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 等待框：转圈和一句说明（默认“请稍候…”），耗时操作期间显示。
 */
public class WaitingDialog extends BaseDialog {
    private final TextView messageView;

    public WaitingDialog(Context context) {
        super(context, R.layout.ui_waiting_dialog);
        messageView = contentView.findViewById(R.id.ui_waiting_message);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(CharSequence message) {
        // Replaces the message set by the layout.
        messageView.setText(message);
    }
}
