/*
 * Dialog that asks for a grade name and reports the result through GradeNameCallback. Set the
 * callback with setCallback before showing, since both buttons call it; setInitialName optionally
 * prefills the field in onStart. Confirm trims the input and accepts it only if it is non-empty,
 * differs from the initial name and is not reported by ProductDocQuery2.hasRecentOrder; otherwise
 * it shows a toast and stays open, or closes silently for an unchanged name.
 */
package com.ixsalia.pos.hold;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.pos.model.ProductDocQuery2;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.common.ToastUtil;

public class GradeNameDialog extends BaseDialog {
    /**
     * Null means a new name; when set, confirming the same text closes the dialog without calling
     * onConfirm.
     */
    private String initialName = null;
    private EditText nameInput;
    GradeNameCallback callback;
    public GradeNameDialog(Context context) {
        super(context, R.layout.pos_grade_dialog_layout);
        titleView = (TextView) rootView
                .findViewById(androidx.media.R.id.title);
        nameInput = (EditText) rootView
                .findViewById(com.ixsalia.vip.R.id.number);
        //取消
        rootView.findViewById(com.ixsalia.db.R.id.canal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                dismiss();
                callback.onCancel();
            }
        });
        //确定
        View mConfirmButton = rootView.findViewById(com.ixsalia.db.R.id.sure);
        mConfirmButton.setOnClickListener(confirmClickListener);
    }
    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            String gradeName = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(gradeName)) {
                ToastUtil.instance.showToast(context, context.getString(R.string.pos_auth_name_not_null));
                return;
            }
            try {
                // Example: initial "VIP" and input " VIP " trims to "VIP", so the dialog closes
                // with no callback and no database check.
                if( initialName != null && initialName.equals(gradeName)){
                    dismiss();
                    return;
                }
                ProductDocQuery2 productDocQuery = new ProductDocQuery2(context);
                boolean hasRecentOrder = productDocQuery.hasRecentOrder (gradeName);
                // The query is closed before any branch, so the early return on a clash leaves
                // nothing open.
                productDocQuery.close();
                if (hasRecentOrder ) {
                    ToastUtil.instance.showToast(context, context.getString(com.ixsalia.meituan.R.string.pos_gradesway_existed));
                    return;
                }
                callback.onConfirm(gradeName);
                dismiss();
            } catch (NumberFormatException e) {
                e.printStackTrace();
                dismiss();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (initialName != null) {
            nameInput.setText(String.valueOf(initialName));
        } else {
            nameInput.setText("");
        }
        // Selecting all lets the first keystroke replace the prefilled name.
        nameInput.requestFocus();
        nameInput.selectAll();
    }


    public void setCallback(GradeNameCallback callback){

        this.callback = callback;
    }

    public interface GradeNameCallback{
        void onConfirm(String gradeName);

        void onCancel();
    }

    public void setInitialName(String initialName){
        this.initialName = initialName;
    }

}
