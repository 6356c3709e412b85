package com.ixsalia.ui.container;

import android.view.View;

import java.lang.reflect.Field;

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

    /**
     * 绑定到 root：自己为 root，公开字段中的各 ViewContainer 绑定到 root 中其 id 的控件
     */
    public void bind(View root) {
        setView(root);
        for (Field field : getClass().getFields()) {
            if (ViewContainer.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    ViewContainer<?> slot = (ViewContainer<?>) field.get(this);
                    slot.setView(root.findViewById(slot.getLayoutId()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
