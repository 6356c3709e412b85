/*
 * Callbacks the presenter uses to drive the SMS notice page, from the wait dialog to first and
 * later pages.
 */
package com.ixsalia.member.setting.notice

import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.android.ActivityEvent

/**
 * 通知短信记录页
 */
interface NoticeSmsDetailView {
    /**
     * Gives the presenter a transformer that ends its streams at the given activity event.
     */
    fun <T> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T>

    fun showWaitLoading()

    fun hideWaitLoading()

    /** 第一页：替换列表，列表为空时显示 message */
    fun setData(list: MutableList<NoticeSmsDetailEntity>, message: String?, hasMore: Boolean)

    /** 下一页：接在列表后 */
    fun addData(list: MutableList<NoticeSmsDetailEntity>, hasMore: Boolean)

    fun onLoadMoreError(message: String)
}
