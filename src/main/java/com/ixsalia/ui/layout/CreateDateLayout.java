/*
 * Inflates a title-and-value row and keeps references to its root, title and value views. It sets
 * up no click handling of its own.
 */
package com.ixsalia.ui.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 设置行：左边名称，右边选中的日期；点整行选择日期。
 */
public class CreateDateLayout {
    public final View root;
    public final TextView titleText;
    public final TextView valueText;

    private CreateDateLayout(View root) {
        this.root = root;
        titleText = root.findViewById(R.id.tv_row_title);
        valueText = root.findViewById(R.id.tv_row_value);
    }

    public static CreateDateLayout inflate(LayoutInflater inflater) {
        // Uses the same item_row_value layout as TemplateSelectLayout.
        return new CreateDateLayout(inflater.inflate(R.layout.item_row_value, null));
    }
}
