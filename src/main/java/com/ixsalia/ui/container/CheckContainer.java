package com.ixsalia.ui.container;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 设置页的一行：名称（check_container_label）和勾选框（check_container_box）
 */
public class CheckContainer extends ViewContainer<ViewGroup> {
    public final ViewContainer<TextView> label = new ViewContainer<>(R.id.check_container_label);
    public final ViewContainer<CheckBox> checkBox = new ViewContainer<>(R.id.check_container_box);

    public CheckContainer(int id) {
        super(id);
    }
}
