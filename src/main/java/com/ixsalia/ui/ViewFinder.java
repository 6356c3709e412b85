/*
 * Static helpers, with no instances, that look up views under a view, activity or window and pass
 * on null when nothing matches. Several methods are aliases for the same lookup. setWidth turns a
 * dp width into pixels on the view's existing layout params.
 */
package com.ixsalia.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 查找控件。找不到时返回 null，由调用方决定如何处理。
 */
public class ViewFinder {

    private ViewFinder() {
    }

    public static <T extends View> T find(View root, int id) {
        // The result is cast to whatever T the caller expects. A wrong T fails at the caller's
        // assignment, not here.
        return root.findViewById(id);
    }

    /** 同 find，Kotlin 里写作 `$`(root, id) */
    public static View $(View root, int id) {
        return find(root, id);
    }

    public static <T extends View> T findView(View root, int id) {
        return find(root, id);
    }

    /** 页面中的控件 */
    public static View find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static View findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** 窗口（如对话框）中的控件 */
    public static View find(Window window, int id) {
        return window.findViewById(id);
    }

    /**
     * 窗口的内容容器（android.R.id.content），setContentView 的布局就放在这里。
     */
    public static ViewGroup findRoot(Window window) {
        // Looks up the content frame from the decor view.
        return (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
    }

    /** 把控件宽度设为 widthDp（单位 dp） */
    public static void setWidth(Context context, View view, float widthDp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params, for example one not yet added to a parent, is left
        // unchanged.
        if (params == null) {
            return;
        }
        // Converts using the screen density and rounds to the nearest pixel. For example, 100 dp
        // at density 2.0 gives 200 px, and 33.3 dp at 1.5 gives 50 px.
        params.width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp,
                context.getResources().getDisplayMetrics()));
        view.setLayoutParams(params);
    }
}
