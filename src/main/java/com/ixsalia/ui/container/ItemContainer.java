/*
 * Builds a group of CheckBoxes from parallel label and code arrays. The selection is read and
 * written as a comma-separated string of codes, in the same order as the boxes. Each code is kept
 * as a string tag on its box, so reading and writing both compare strings.
 */
package com.ixsalia.ui.container;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;

import java.util.Arrays;
import java.util.List;

/**
 * 布局中的一行“标签 + 多选项”（ui_row_label、ui_row_options）。选中的项以逗号分隔的编码表示，按选项的顺序。
 */
public class ItemContainer extends ViewContainer<View> {
    public final ViewContainer<TextView> label = new ViewContainer<>(R.id.ui_row_label);
    public final ViewContainer<ViewGroup> options = new ViewContainer<>(R.id.ui_row_options);

    public ItemContainer(int layoutId) {
        super(layoutId);
    }

    /**
     * 每项一个勾选框：文字 labels[i]，编码 values[i]
     */
    public void setOptions(Context context, String[] labels, int[] values) {
        // Replaces any earlier options. values must have at least as many entries as labels.
        ViewGroup group = options.getView();
        group.removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            CheckBox box = new CheckBox(context);
            box.setText(labels[i]);
            // Stored as a String so the tag matches the pieces that setSelectedValues gets from
            // split.
            box.setTag(String.valueOf(values[i]));
            group.addView(box);
        }
    }

    /**
     * 选中项的编码，如 "1,3"；没有选中时为空串
     */
    public String getSelectedValues() {
        StringBuilder selected = new StringBuilder();
        ViewGroup group = options.getView();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child is cast to CheckBox, so the group must hold only the boxes added by
            // setOptions.
            CheckBox box = (CheckBox) group.getChildAt(i);
            if (box.isChecked()) {
                // A comma goes only between codes. For example, with boxes 1 and 3 checked out of
                // 1, 2, 3, the result is "1,3".
                selected.append(selected.length() == 0 ? "" : ",").append(box.getTag());
            }
        }
        return selected.toString();
    }

    /**
     * 勾选 values（逗号分隔的编码，可为 null）中的项，其余取消
     */
    public void setSelectedValues(String values) {
        // Null checks nothing. Pieces are not trimmed, so "1, 3" matches box 1 but not box 3. An
        // empty string gives one empty piece, which matches no code.
        List<String> selected = Arrays.asList(values == null ? new String[0] : values.split(","));
        ViewGroup group = options.getView();
        for (int i = 0; i < group.getChildCount(); i++) {
            CheckBox box = (CheckBox) group.getChildAt(i);
            // Every box is set, so boxes not listed become unchecked.
            box.setChecked(selected.contains(String.valueOf(box.getTag())));
        }
    }
}
