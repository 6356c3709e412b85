/*
 * A dialog with two choices whose captions come from one of two string arrays picked by type, plus
 * a print checkbox and a thickness field. setLabel fills the controls from a TagLabel and shows
 * the dialog. The save button reads them back, hands them to the listener and then dismisses. The
 * constructor checks the first option, so a choice is present whenever save is tapped.
 */
package com.ixsalia.print.selflabel.editor.dialog;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixsalia.print.selflabel.entity.TagLabel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.ToastUtil;

/**
 * 线、矩形等元素的选项：两个选项中选一个（type 0 为横线 / 竖线，type 1 为从相册选 / 拍照，用于背景图），
 * 是否打印和线的粗细（mm）；保存时交给 OnOptionsChangedListener。
 */
public class ItemOptionsDialog extends BaseDialog {
    /**
     * selectedPos values for type 1: 0 for the first option, 1 for the second.
     */
    public static final int BACKGROUND_ITEM_SELECT_ALBUM = 0;
    public static final int BACKGROUND_ITEM_SELECT_CAMERA = 1;

    public interface OnOptionsChangedListener {
        /**
         * @param selectedPos     选中的选项
         * @param lineOrientation type 0 时同 selectedPos（0 横线），其他为 0
         */
        void onOptionsChanged(int selectedPos, boolean isPrint, float thickness, int lineOrientation);
    }

    private final int type;
    private final RadioGroup optionGroup;
    private final CheckBox printCheck;
    private final EditText thicknessEdit;
    private OnOptionsChangedListener listener;

    public ItemOptionsDialog(Context context, int type) {
        super(context, R.layout.dialog_item_options);
        this.type = type;
        optionGroup = contentView.findViewById(R.id.rg_item_options);
        printCheck = contentView.findViewById(R.id.cb_item_print);
        thicknessEdit = contentView.findViewById(R.id.et_item_thickness);
        // Type 0 uses the line-orientation captions and any other type the background-source ones.
        // The array needs at least as many entries as the group has buttons.
        String[] options = context.getResources().getStringArray(type == 0 ? R.array.tag_item_line_orientations : R.array.tag_item_background_sources);
        for (int i = 0; i < optionGroup.getChildCount(); i++) {
            ((RadioButton) optionGroup.getChildAt(i)).setText(options[i]);
        }
        optionGroup.check(optionGroup.getChildAt(0).getId());
        contentView.findViewById(R.id.btn_save).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // The position of the checked button in the group, e.g. 1 when the second button is
            // checked.
            int selected = optionGroup.indexOfChild(optionGroup.findViewById(optionGroup.getCheckedRadioButtonId()));
            float thickness = (float) ToastUtil.parseDouble(thicknessEdit.getText());
            if (listener != null) {
                // For type 0 the choice is also passed as the orientation, so 1 (the second
                // option) means vertical; other types pass 0. With no listener set, save only
                // closes the dialog.
                listener.onOptionsChanged(selected, printCheck.isChecked(), thickness, type == 0 ? selected : 0);
            }
            dismiss();
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
        });
    }

    public void setListener(OnOptionsChangedListener listener) {
        this.listener = listener;
    }

    /**
     * 按元素现在的选项显示：竖线（旋转 90 度）选第二项，粗细取自 fontHeight。
     */
    public void setLabel(TagLabel label) {
        // For type 0, any non-zero rotation, such as 90 or 270, selects the second option; other
        // types start on the first option.
        optionGroup.check(optionGroup.getChildAt(type == 0 && label.rotation != 0 ? 1 : 0).getId());
        printCheck.setChecked(label.isPrint);
        // Thickness comes from fontHeight, the field that lines and rectangles use for their line
        // width in mm.
        thicknessEdit.setText(String.valueOf(label.fontHeight));
        show();
    }
}
