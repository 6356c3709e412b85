package com.ixsalia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 查找控件。找不到时返回 null，由调用方决定如何处理。
 */
public class ViewFinder {

    private ViewFinder() {
    }

    public static View find(View root, int id) {
        return root.findViewById(id);
    }

    public static View findView(View root, int id) {
        return find(root, id);
    }

    /**
     * 窗口的内容容器（android.R.id.content），setContentView 的布局就放在这里。
     */
    public static ViewGroup findRoot(Window window) {
        return (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
    }
}
