/*
 * The inner containers carry NO_ID, so the id-based child lookup of the base class skips them and
 * only this setView override binds them. A row with a single TextView binds that view as both
 * label and value.
 */
package com.ixsalia.ui.container;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 布局中的一行“标签 + 数值”。绑定到行控件时，行内第一个 TextView 是标签，最后一个 TextView 是数值，
 * 所以行布局里只需按这个顺序放两个 TextView，不依赖它们的 id。
 */
public class LayoutSlot extends ViewContainer<View> {
    /**
     * NO_ID keeps bindView and init from searching for these two by id.
     */
    public final ViewContainer<TextView> label = new ViewContainer<>(View.NO_ID);
    public final ViewContainer<TextView> value = new ViewContainer<>(View.NO_ID);

    public LayoutSlot(int layoutId) {
        super(layoutId);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        label.setView(findTextView(view, true));
        value.setView(findTextView(view, false));
    }

    /**
     * 按布局顺序深度优先查找第一个（first 为 true）或最后一个 TextView。
     */
    private static TextView findTextView(View view, boolean first) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            // For the last match, children are visited from the end: with three children the order
            // is 2, 1, 0, and the search descends into each child before moving on.
            TextView found = findTextView(group.getChildAt(first ? i : count - 1 - i), first);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
