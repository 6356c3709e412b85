package com.ixsalia.ui;

import androidx.annotation.StringRes;

import com.trello.rxlifecycle2.LifecycleProvider;

/**
 * 页面对 Presenter 暴露的上下文：提供生命周期事件（异步结果据此在页面销毁后不再回调），
 * 并接收 Presenter 报告的错误。
 *
 * @param <E> 生命周期事件类型，例如 ActivityEvent
 */
public interface LifecycleView<E> extends LifecycleProvider<E> {
    /**
     * 显示错误提示。
     *
     * @param messageId 提示文字的资源 id
     */
    void onError(@StringRes int messageId);
}
