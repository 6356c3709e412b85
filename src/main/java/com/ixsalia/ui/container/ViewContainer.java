package com.ixsalia.ui.container;

import android.view.View;

import java.lang.reflect.Field;

/**
 * 按资源 id 持有布局中的一个控件。先用 id 创建，找到控件后 setView 绑定。
 * 子类可把行内的控件声明为公开的 ViewContainer 字段，bind 时按各自的 id 在本控件中找到并绑定。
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

    /** 同 getView */
    public V get() {
        return view;
    }

    /**
     * 绑定控件，再在其中按 id 找到并绑定各个公开的 ViewContainer 字段（id 为 NO_ID 的由子类自己绑定）
     */
    public void bind(View view) {
        setView(view);
        if (view == null) {
            return;
        }
        for (Field field : getClass().getFields()) {
            if (!ViewContainer.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                ViewContainer<?> child = (ViewContainer<?>) field.get(this);
                if (child != null && child.layoutId != View.NO_ID) {
                    child.bind(view.findViewById(child.layoutId));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** 同 bind */
    public void init(View view) {
        bind(view);
    }
}
