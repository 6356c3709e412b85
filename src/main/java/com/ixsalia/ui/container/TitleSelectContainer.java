/*
 * Holds a label view and a RadioGroup found by their ids under the row, and fills the group with
 * radio buttons built in code from a string array.
 */
package com.ixsalia.ui.container;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;

/**
 * 布局中的一行“标题 + 单选项”（ui_row_label、ui_row_options 为 RadioGroup）。
 */
public class TitleSelectContainer extends ViewContainer<View> {
    public final ViewContainer<TextView> title = new ViewContainer<>(R.id.ui_row_label);
    public final ViewContainer<RadioGroup> radioGroup = new ViewContainer<>(R.id.ui_row_options);

    public TitleSelectContainer(int layoutId) {
        super(layoutId);
    }

    /**
     * 每项一个单选按钮，id 为它的序号（从 0 起），点击时通知 listener
     */
    public void setOptions(Context context, String[] options, View.OnClickListener listener) {
        // The radio group must already be bound through init or bindView; before that, getView
        // returns null.
        RadioGroup group = radioGroup.getView();
        // Earlier buttons are removed first, so calling this again replaces the options.
        group.removeAllViews();
        for (int i = 0; i < options.length; i++) {
            RadioButton button = new RadioButton(context);
            // With ids from 0 to n-1, a listener can read the chosen index from v.getId().
            button.setId(i);
            button.setText(options[i]);
            button.setOnClickListener(listener);
            group.addView(button);
        }
    }
}
