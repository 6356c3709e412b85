/*
 * Binds a row made of a label and a toggle, finding both by type rather than by id. setView walks
 * the row depth first and takes the first plain TextView as the label and the first CompoundButton
 * as the toggle. The static find is also used by EditContainer.
 */
package com.ixsalia.ui.container;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * 布局中的一行“标签 + 开关”。绑定到行控件时，行内第一个不是开关的 TextView 是标签，第一个 CompoundButton
 * （CheckBox、Switch 等）是开关。
 */
public class CheckContainer extends ViewContainer<View> {
    /**
     * NO_ID because these children are found by type in setView, not by id.
     */
    public final ViewContainer<TextView> label = new ViewContainer<>(View.NO_ID);
    public final ViewContainer<CompoundButton> checkBox = new ViewContainer<>(View.NO_ID);
    /** 同 checkBox */
    public final ViewContainer<CompoundButton> switchContainer = checkBox;

    public CheckContainer(int layoutId) {
        super(layoutId);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // CompoundButton is excluded because CheckBox and Switch are TextViews too, and could
        // otherwise be taken as the label.
        label.setView(find(view, TextView.class, CompoundButton.class));
        checkBox.setView(find(view, CompoundButton.class, null));
    }

    /**
     * 按布局顺序深度优先找第一个 type 类型、又不是 excluded 类型的控件。
     */
    static View find(View view, Class<? extends View> type, Class<? extends View> excluded) {
        // Checks the view itself before its children, so a root that matches is returned. Null
        // comes back when nothing matches.
        if (type.isInstance(view) && (excluded == null || !excluded.isInstance(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type, excluded);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
