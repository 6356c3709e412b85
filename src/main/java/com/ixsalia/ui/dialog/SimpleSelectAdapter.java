/*
 * Subclass of the platform SimpleAdapter that adds no behaviour of its own.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 选择对话框的列表：每行一个 Map，from 中的键依次显示在 to 中的控件上（值为空时显示空白）。
 */
public class SimpleSelectAdapter extends SimpleAdapter {

    public SimpleSelectAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                               String[] from, int[] to) {
        // Binding each key in from to the matching view id in to is done entirely by
        // SimpleAdapter.
        super(context, data, resource, from, to);
    }
}
