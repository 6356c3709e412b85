/*
 * Puts a BehaviorRelay of lists behind the Relay type. accept, hasObservers and subscription all
 * pass straight to the inner relay, which always has a value because it is created with a default.
 */
package com.ixsalia.rx.util

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observer

/**
 * 保存一个列表的 BehaviorRelay：新的订阅者先收到当前列表，之后收到每次 accept 的列表
 */
class BehaviorRelayList<T> private constructor(defaultValue: List<T>) : Relay<List<T>>() {

    private val relay: BehaviorRelay<List<T>> = BehaviorRelay.createDefault(defaultValue)

    /** 当前列表 */
    val value: List<T>
        get() = relay.value!!

    override fun accept(value: List<T>) {
        relay.accept(value)
    }

    override fun hasObservers(): Boolean = relay.hasObservers()

    override fun subscribeActual(observer: Observer<in List<T>>) {
        relay.subscribe(observer)
    }

    companion object {
        @JvmStatic
        fun <T> create(defaultValue: List<T>): BehaviorRelayList<T> = BehaviorRelayList(defaultValue)
    }
}
