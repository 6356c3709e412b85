/*
 * Wraps a view that is found by resource id and lets subclasses declare child containers as fields
 * that are bound automatically. Both bindView and init walk the declared fields of every class
 * from the runtime class up to, but not including, ViewContainer. They reflectively read each
 * field whose type is a ViewContainer and bind it inside this container's view by the child's own
 * id, recursing into the child. The two differ in lookup: bindView uses the view it is given,
 * while init first searches for its own id.
 */
package com.ixsalia.ui.container;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 按资源 id 持有布局中的一个控件。先用 id 创建，找到控件后 setView 绑定；bindView 同时把子容器
 * （ViewContainer 类型的字段）按它们的 id 在本控件下查找并绑定。
 *
 * @param <V> 控件类型
 */
public class ViewContainer<V extends View> {
    private final int layoutId;
    private V view;
    /** 同 getView() */
    protected V root;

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
        this.root = this.view;
    }

    public Context getContext() {
        return view.getContext();
    }

    /** 同 getLayoutId */
    public int getViewId() {
        return layoutId;
    }

    /** 绑定控件和子容器 */
    public void bindView(View view) {
        setView(view);
        try {
            for (Class<?> type = getClass(); type != ViewContainer.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Static fields are skipped here. Below, a child is skipped when it is null,
                    // has NO_ID or is not found, so such children stay unbound.
                    if (!ViewContainer.class.isAssignableFrom(field.getType()) || Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    ViewContainer<?> child = (ViewContainer<?>) field.get(this);
                    View childView = child == null || child.getLayoutId() == View.NO_ID ? null : view.findViewById(child.getLayoutId());
                    if (childView != null) {
                        child.bindView(childView);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 同 bindView */
    public void bind(View view) {
        bindView(view);
    }

    /**
     * 在 root 中按 id 找到本控件并绑定（root 自身或其窗口中的控件也可），再逐个绑定声明为字段、有 id 的子容器
     * （在本控件中按各自的 id 查找）。
     */
    public void init(View root) {
        // Matches root itself first, then its descendants, and as a last resort the whole view
        // hierarchy of root's window.
        View view = root.getId() == layoutId ? root : root.findViewById(layoutId);
        if (view == null) {
            view = root.getRootView().findViewById(layoutId);
        }
        setView(view);
        for (Class<?> type = getClass(); type != ViewContainer.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Unlike bindView, this loop does not skip static fields.
                if (!ViewContainer.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    ViewContainer<?> child = (ViewContainer<?>) field.get(this);
                    if (child != null && child.layoutId != View.NO_ID) {
                        child.init(view);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** 同 init */
    public void setRootView(View root) {
        init(root);
    }

    /** 同 getView */
    public V get() {
        return view;
    }
}
