/*
 * Wait dialog with one message line; back presses and outside touches are both disabled, so the
 * calling code has to close it.
 */
package com.ixsalia.product;

import android.content.Context;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.BaseDialog;

/**
 * 耗时操作（数据升级、下载）进行中的等待框，不能取消，完成后由调用方关闭
 */
public class LoadingWaitDialog extends BaseDialog {

    private final TextView messageText;

    public LoadingWaitDialog(Context context) {
        super(context, R.layout.pos_loading_wait_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // contentView is provided by BaseDialog, so this lookup must run after the super
        // constructor.
        messageText = (TextView) contentView.findViewById(R.id.tv_loading_wait_message);
    }

    public void setMessage(CharSequence message) {
        messageText.setText(message);
    }

    /** 同 {@link #setMessage(CharSequence)} */
    public void setLoadingText(CharSequence text) {
        setMessage(text);
    }
}
