/*
 * Binds a label-and-input row, finding both by type through CheckContainer.find.
 */
package com.ixsalia.ui.container;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 布局中的一行“标签 + 输入框”。绑定到行控件时，行内第一个不是输入框的 TextView 是标签，第一个 EditText 是输入框。
 */
public class EditContainer extends ViewContainer<View> {
    public final ViewContainer<TextView> label = new ViewContainer<>(View.NO_ID);
    public final ViewContainer<EditText> editText = new ViewContainer<>(View.NO_ID);

    public EditContainer(int layoutId) {
        super(layoutId);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // EditText is excluded because it is a TextView subclass, and the input could otherwise be
        // taken as the label.
        label.setView(CheckContainer.find(view, TextView.class, EditText.class));
        editText.setView(CheckContainer.find(view, EditText.class, null));
    }
}
