package com.ixsalia.util;

/**
 * 第一次 get() 时才用 create() 创建对象，之后一直返回同一个对象。只在主线程使用。
 */
public abstract class LazyHolder<T> {
    private T value;

    protected abstract T create();

    public T get() {
        if (value == null) {
            value = create();
        }
        return value;
    }

    /**
     * 已创建的对象；还没有 get() 过时为 null，不会创建
     */
    public T peek() {
        return value;
    }
}
