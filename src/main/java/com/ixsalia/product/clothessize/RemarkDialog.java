/*
 * Shows a full-width dialog pinned to the top of the window, in which the user edits one remark.
 * showRemark fills the text field and shows the dialog. Save trims the text, hands it to the
 * registered RemarkListener and closes the dialog, while Cancel only closes it. Every close goes
 * through cancel, which hides the soft keyboard first.
 */
package com.ixsalia.product.clothessize;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsalia.db.R;
import com.ixsalia.track.util.TrackViewHelper;

public class RemarkDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept so that cancel can look up the input method service when it hides the keyboard.
     */
    private Context context;
    private TextView saveButton;                 // 保存按钮
    private TextView cancelButton;
    private EditText remarkEdit;
    private RemarkListener listener;

    public RemarkDialog(Context context) {
        super(context, R.style.pos_dialog);
        this.context = context;
        this.setContentView(View.inflate(context, com.ixsalia.rhodolite.R.layout.dialog_stock_manage_remark, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        bindViews();
    }

    /**
     * Finds the buttons and the text field in the inflated layout and routes both button clicks to
     * onClick. It must run after setContentView, or findViewById has no views to search.
     */
    private void bindViews() {
        saveButton = (TextView) findViewById(com.ixsalia.meituan.R.id.btn_save);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        remarkEdit = (EditText) findViewById(com.ixsalia.rhodolite.R.id.et_product_remark);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    // 提交备注改动
    private void submit() {
        // Leading and trailing spaces are dropped, so a remark made only of spaces is reported as
        // an empty string.
        String remark = remarkEdit.getText().toString().trim();

        // With no listener set, the remark is discarded, but the dialog still closes.
        if (null != listener) {
            listener.onConfirm(remark);
        }
        cancel();
    }

    @Override
    public void cancel() {
        // peekDecorView returns null if the window's views were never created, and then there is
        // no keyboard to hide. The keyboard is hidden before super.cancel so it does not stay open
        // after the dialog goes away.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.cancel();
    }

    @Override
    public void onClick(View view) {
        TrackViewHelper.trackViewOnClick(view);

        switch (view.getId()) {
            case R.id.btn_cancel:
                cancel();
                break;
            case com.ixsalia.meituan.R.id.btn_save:
                submit();
                break;
        }
    }

    // 备注页展示
    public void showRemark(String remark) {
        // Tapping outside does not close the dialog. The window is stretched to full width and
        // pinned to the top before show, and these settings are applied again on every call.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setGravity(Gravity.TOP);
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.dialog_top);
        // A null or empty remark leaves the field empty, so text left from an earlier showing is
        // cleared.
        remarkEdit.setText(!TextUtils.isEmpty(remark) ? remark : "");

        show();
    }

    /**
     * Only one listener is held, and a later call replaces it.
     */
    public void setCallback(RemarkListener listener) {
        this.listener = listener;
    }

    // 定义一个回调接口
    public interface RemarkListener {
        /**
         *  点击确认的回调
         * @param remark   备注
         */
        public void onConfirm(String remark);
    }
}
