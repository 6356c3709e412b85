/*
 * Inflates a check row and keeps its title and checkbox views. Clicks on the row are forwarded to
 * the checkbox's performClick, so a tap anywhere on the row counts as a tap on the box.
 */
package com.ixsalia.ui.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 设置行：左边名称，右边勾选框；点整行即切换勾选。
 */
public class CheckItemLayout {
    public final View root;
    public final TextView titleText;
    public final CheckBox checkBox;

    private CheckItemLayout(View root) {
        this.root = root;
        titleText = root.findViewById(R.id.tv_row_title);
        checkBox = root.findViewById(R.id.cb_row);
        root.setOnClickListener(v -> checkBox.performClick());
    }

    public static CheckItemLayout inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller must add root to a container itself.
        return new CheckItemLayout(inflater.inflate(R.layout.item_row_check, null));
    }
}
