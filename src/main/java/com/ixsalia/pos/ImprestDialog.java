/*
 * Non-cancelable dialog that asks for the float cash amount and stores it through the preference
 * manager. onCreate looks up the input and button ids, which must exist in the content set by the
 * caller. confirm parses the text and rejects empty, non-numeric or negative input with a toast.
 * Valid input saves the amount and the filled flag, then dismisses the dialog.
 */
package com.ixsalia.pos;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.common.ToastUtil;

/**
 * 上班时填写备用金 (钱箱里的找零现金)
 * <p>
 * 内容由调用方 setContentView 设置 (R.layout.pos_imprest_10500: 金额输入框 et_imprest_amount,
 * 确定按钮 btn_imprest_confirm)。确定后保存备用金并把备用金标记改为已填写 ("1"),
 * 交接班时统计本班现金要用到备用金; 交接班后标记改回 "0", 下一班上班时再填写。
 */
public class ImprestDialog extends Dialog {

    /** 备用金已填写 */
    public static final String FLAG_FILLED = "1";

    private EditText amountInput;

    public ImprestDialog(Context context, int themeResId) {
        super(context, themeResId);
        // 必须填写备用金 (可以填 0)
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        amountInput = findViewById(R.id.et_imprest_amount);
        findViewById(R.id.btn_imprest_confirm).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            confirm();
        });
    }

    private void confirm() {
        String text = amountInput.getText().toString().trim();
        double amount;
        try {
            // Empty text maps to -1 so it fails the same check as a negative or unparsable number.
            // 0 passes.
            amount = TextUtils.isEmpty(text) ? -1 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (amount < 0) {
            ToastUtil.INSTANCE.showToast(R.string.imprest_amount_invalid);
            return;
        }
        IxsaliaPreferenceManager preferences = RootApplication.getDbHelper();
        // The amount is saved before the flag, then the dialog closes. On invalid input neither
        // value is written and the dialog stays open.
        preferences.setImprestAmount(amount);
        preferences.setImprestFlag(FLAG_FILLED);
        dismiss();
    }
}
