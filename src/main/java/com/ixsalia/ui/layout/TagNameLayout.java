/*
 * Inflates an edit row and exposes its title and input views, each under two field names.
 */
package com.ixsalia.ui.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 设置行：左边名称，右边输入框。名称也叫 labelText，输入框也叫 nameEdit。
 */
public class TagNameLayout {
    public final View root;
    public final TextView titleText;
    public final TextView labelText;
    public final EditText inputText;
    public final EditText nameEdit;

    private TagNameLayout(View root) {
        this.root = root;
        titleText = root.findViewById(R.id.tv_row_title);
        // labelText and nameEdit are not separate views. Each refers to the same widget as
        // titleText and inputText, so a change made through either name affects the same view.
        labelText = titleText;
        inputText = root.findViewById(R.id.et_row);
        nameEdit = inputText;
    }

    public static TagNameLayout inflate(LayoutInflater inflater) {
        return new TagNameLayout(inflater.inflate(R.layout.item_row_edit, null));
    }
}
