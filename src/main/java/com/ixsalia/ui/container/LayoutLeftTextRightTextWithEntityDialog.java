/*
 * Uses the same row layout as the plain-text variant, but the choices are ISelectItemEntity
 * objects and the dialog may allow several picks. Clicks only open a dialog once initDialog has
 * built one. Both modes report through one listener shape: an array of positions within the given
 * list plus the picked items. The right-hand text is never changed here, so callers set it with
 * setRightText.
 */
package com.ixsalia.ui.container;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.db.inface.ISelectItemEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.ItemSelectDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设置页的一行：左边是名称（布局中的 android:text），右边是选中的内容；点整行打开选择对话框，
 * 选好后把选中的位置和条目交给 initDialog 给出的监听器
 */
public class LayoutLeftTextRightTextWithEntityDialog extends LinearLayout {

    public interface OnItemsSelectedListener {
        void onSelected(Dialog dialog, int[] positions, List<ISelectItemEntity> items);
    }

    private final TextView rightText;
    private ItemSelectDialog<ISelectItemEntity> dialog;

    public LayoutLeftTextRightTextWithEntityDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView title = new TextView(context);
        title.setText(array.getText(0));
        array.recycle();
        title.setTextColor(getResources().getColor(R.color.text_main_black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightText = new TextView(context);
        rightText.setGravity(Gravity.END);
        rightText.setTextColor(getResources().getColor(R.color.setting_text_color1));
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(rightText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (dialog != null) {
                dialog.show();
            }
        });
    }

    /**
     * @param showCheckBox 单选时选中项是否打勾
     * @param multiChoice  多选：勾选后点确定
     */
    public void initDialog(boolean showCheckBox, boolean multiChoice, List<ISelectItemEntity> items, OnItemsSelectedListener listener) {
        if (multiChoice) {
            // Positions are recovered with indexOf, which compares by equals and takes the first
            // match: for items [A, B, C] and a selection [C, A] the result is [2, 0].
            dialog = new ItemSelectDialog<>(getContext(), items, (d, selected) -> {
                int[] positions = new int[selected.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = items.indexOf(selected.get(i));
                }
                // This branch closes the dialog before the listener runs; the single-choice
                // callback below makes no dismiss call of its own.
                d.dismiss();
                listener.onSelected(d, positions, new ArrayList<>(selected));
            });
        } else {
            dialog = new ItemSelectDialog<>(getContext(), items,
                    (d, position, item) -> listener.onSelected(d, new int[]{position}, Collections.singletonList(item)));
        }
        dialog.setShowCheckBox(showCheckBox);
        // Child 0 is the title view, which the constructor adds first.
        dialog.setTitle(((TextView) getChildAt(0)).getText());
    }

    /** 对话框中勾选（多选）或选中（单选）这些 id 的条目 */
    public void setSelectedItems(long[] ids) {
        // dialog is null until initDialog has run, so this must come after it.
        dialog.setSelectedIds(ids);
        // The first id doubles as the single selection; an empty array sets only the id list.
        if (ids.length > 0) {
            dialog.setSelectedId(ids[0]);
        }
    }

    public void setRightText(CharSequence text) {
        rightText.setText(text);
    }
}
