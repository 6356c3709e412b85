/*
 * One-button notice built from string resources, with no callback on confirm.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;

import com.ixsalia.rhodolite.R;

/**
 * 防重复收款提示：支付结果不明时提醒收银员先核实顾客是否已付款，再决定是否重新收款。
 */
public class RobRepeat extends ConfirmDialog {

    public RobRepeat(Context context) {
        super(context, TYPE_ONE_BUTTON, null);
        setTitle(context.getString(R.string.ui_dialog_title_tip));
        setMessage(context.getString(R.string.ui_rob_repeat_message));
        setPositiveText(context.getString(R.string.ui_dialog_known));
        // A touch outside does not close it, so the cashier has to press the button.
        setCanceledOnTouchOutside(false);
    }
}
