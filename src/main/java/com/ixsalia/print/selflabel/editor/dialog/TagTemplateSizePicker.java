/*
 * A dialog for the label size in mm. setTemplate pre-fills the two fields and shows the dialog,
 * and save hands positive integers to the listener before closing.
 */
package com.ixsalia.print.selflabel.editor.dialog;

import android.content.Context;
import android.widget.EditText;

import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.ToastUtil;

/**
 * 标签纸的宽和高（mm）；保存时宽高都大于 0 才交给 OnSizeChangedListener。
 */
public class TagTemplateSizePicker extends BaseDialog {

    public interface OnSizeChangedListener {
        void onSizeChanged(int sizeWidth, int sizeHigh);
    }

    private final EditText widthEdit;
    private final EditText heightEdit;
    private OnSizeChangedListener listener;

    public TagTemplateSizePicker(Context context) {
        super(context, R.layout.dialog_tag_template_size);
        initView();
        widthEdit = contentView.findViewById(R.id.et_template_width);
        heightEdit = contentView.findViewById(R.id.et_template_height);
        contentView.findViewById(R.id.btn_save).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            int width = ToastUtil.parseInt(widthEdit.getText().toString());
            int height = ToastUtil.parseInt(heightEdit.getText().toString());
            // Zero or negative values, e.g. 0 x 40, get a toast, and the dialog stays open without
            // calling the listener so the user can correct them.
            if (width <= 0 || height <= 0) {
                ToastUtil.showToast(R.string.tag_template_size_invalid);
                return;
            }
            if (listener != null) {
                listener.onSizeChanged(width, height);
            }
            dismiss();
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
        });
    }

    /**
     * Without a listener, a valid save just closes the dialog.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * 按模板现在的尺寸显示。
     */
    public void setTemplate(TagTemplateEntity template) {
        // Both fields are filled from the template before the dialog is shown.
        widthEdit.setText(String.valueOf(template.sizeWidth));
        heightEdit.setText(String.valueOf(template.sizeHigh));
        show();
    }
}
