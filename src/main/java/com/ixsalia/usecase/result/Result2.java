/*
 * Wraps one value of any type as a BaseUseCase response; the value can be read through the public
 * final field or through getValue.
 */
package com.ixsalia.usecase.result;

import com.ixsalia.db.base.BaseUseCase;

/**
 * 只有一个值的结果
 */
public class Result2<T> implements BaseUseCase.Response {
    public final T value;

    public Result2(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
