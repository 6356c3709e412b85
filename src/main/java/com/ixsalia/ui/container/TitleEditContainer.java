package com.ixsalia.ui.container;

import android.widget.EditText;
import android.widget.TextView;

/**
 * 布局中的一行“标题 + 输入框”，同 {@link InputContainer}（行布局 ui_row_input）：title 即 label，edit 即 input。
 */
public class TitleEditContainer extends InputContainer {
    public final ViewContainer<TextView> title = label;
    public final ViewContainer<EditText> edit = input;

    public TitleEditContainer(int layoutId) {
        super(layoutId);
    }
}
