package com.ixsalia.ui.container;

import android.view.View;

/**
 * 按资源 id 持有布局中的一个控件。先用 id 创建，找到控件后 setView 绑定。
 *
 * @param <V> 控件类型
 */
public class ViewContainer<V extends View> {
    private final int layoutId;
    private V view;

    public ViewContainer(int layoutId) {
        this.layoutId = layoutId;
    }

    /** 控件在布局中的 id */
    public int getLayoutId() {
        return layoutId;
    }

    /** 绑定之前为 null */
    public V getView() {
        return view;
    }

    @SuppressWarnings("unchecked")
    public void setView(View view) {
        this.view = (V) view;
    }

    /** 同 getLayoutId */
    public int getViewId() {
        return layoutId;
    }

    /** 同 setView */
    public void bindView(View view) {
        setView(view);
    }
}
