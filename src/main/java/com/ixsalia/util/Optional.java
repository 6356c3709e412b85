package com.ixsalia.util;

import androidx.annotation.NonNull;

/**
 * 可能没有值的结果。empty() 没有值，of(value) 有值（value 为 null 时同 empty()）。
 */
public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /** 没有值时为 null */
    public T get() {
        return value;
    }

    /** 同 get() */
    public T getValue() {
        return value;
    }

    /** 没有值时为 true（ChangePaymentUseCase 按这个意思使用） */
    public boolean isPresent() {
        return value == null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Optional)) {
            return false;
        }
        Object other = ((Optional<?>) o).value;
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return value == null ? "Optional.empty" : "Optional[" + value + "]";
    }
}
