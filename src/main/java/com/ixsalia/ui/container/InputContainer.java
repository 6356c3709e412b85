/*
 * Holds a row of label, input and unit, each tied to a fixed id in the row layout.
 */
package com.ixsalia.ui.container;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;

/**
 * 布局中的一行“标签 + 输入框 + 单位”（行布局 ui_row_input：ui_row_label、ui_row_input、ui_row_unit）。
 */
public class InputContainer extends ViewContainer<View> {
    public final ViewContainer<TextView> label = new ViewContainer<>(R.id.ui_row_label);
    public final ViewContainer<EditText> input = new ViewContainer<>(R.id.ui_row_input);
    public final ViewContainer<TextView> unit = new ViewContainer<>(R.id.ui_row_unit);

    public InputContainer(int layoutId) {
        super(layoutId);
    }
}
