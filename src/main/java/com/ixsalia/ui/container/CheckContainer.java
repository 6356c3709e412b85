package com.ixsalia.ui.container;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;

/**
 * 布局中的一行“标签 + 勾选框”（行布局 ui_row_check：ui_row_label、ui_row_check）。
 */
public class CheckContainer extends ViewContainer<View> {
    public final ViewContainer<TextView> label = new ViewContainer<>(R.id.ui_row_label);
    public final ViewContainer<CompoundButton> checkBox = new ViewContainer<>(R.id.ui_row_check);

    public CheckContainer(int layoutId) {
        super(layoutId);
    }
}
