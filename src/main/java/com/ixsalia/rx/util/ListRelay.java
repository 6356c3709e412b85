/*
 * Java Relay that delegates to an inner BehaviorRelay seeded with a default list, so getValue
 * returns a list from the start. add builds a new list from the current one plus the item and
 * emits that copy, so add never changes a list already emitted to subscribers.
 */
package com.ixsalia.rx.util;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.Relay;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;

/**
 * 保存一个可修改列表的 BehaviorRelay：新的订阅者先收到当前列表；accept 换成新列表，add 追加一项，
 * 都发出新的列表
 */
public class ListRelay<T> extends Relay<List<T>> {
    private final BehaviorRelay<List<T>> relay;

    private ListRelay(List<T> defaultValue) {
        relay = BehaviorRelay.createDefault(defaultValue);
    }

    public static <T> ListRelay<T> createDefault(List<T> defaultValue) {
        return new ListRelay<>(defaultValue);
    }

    /** 当前列表 */
    public List<T> getValue() {
        return relay.getValue();
    }

    /** 在当前列表的副本末尾追加一项后发出 */
    public void add(T item) {
        List<T> list = new ArrayList<>(relay.getValue());
        list.add(item);
        relay.accept(list);
    }

    @Override
    public void accept(List<T> value) {
        // No copy is made here, so later changes the caller makes to this list are seen by every
        // holder of it.
        relay.accept(value);
    }

    @Override
    public boolean hasObservers() {
        return relay.hasObservers();
    }

    @Override
    protected void subscribeActual(Observer<? super List<T>> observer) {
        relay.subscribe(observer);
    }
}
