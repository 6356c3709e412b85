/*
 * Base activity that adds one helper for writing text into a container's TextView.
 */
package com.ixsalia.ui.container;

import android.widget.TextView;

import com.ixsalia.ui.ActivityRoot;

/**
 * 用 ViewContainer 持有控件的页面。
 */
public class AbstractActivity extends ActivityRoot {

    /** 把文字显示在容器的 TextView 上 */
    protected void bindView(ViewContainer<TextView> container, String text) {
        container.getView().setText(text);
    }
}
