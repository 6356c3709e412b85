/*
 * Loads templates on an IO thread, orders them and delivers them to the view on the main thread.
 * The loading view is shown while this runs. PresetTemplateComparator puts the current template
 * first, then the other non-built-in templates by descending ID, then built-in ones. After
 * sorting, one extra item is appended. A failure calls getDataFail instead of showData.
 */
package com.ixsalia.print.selflabel.presenter

import com.ixsalia.db.LQKConfiguration
import com.ixsalia.print.selflabel.entity.TagTemplateItem
import com.ixsalia.print.selflabel.model.TagTemplateModel
import com.ixsalia.print.selflabel.repository.TagTemplateReader
import com.ixsalia.print.selflabel.repository.proxy.TagTemplateReaderProxy
import com.ixsalia.print.selflabel.view.TemplateListView
import com.ixsalia.ui.ActivityRoot
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class TagTemplateListPresenter(private val root: ActivityRoot?, private val mView: TemplateListView) {
    private val model: TagTemplateReader = TagTemplateReaderProxy(root)
    private val disposables = CompositeDisposable()

    fun loadTemplates() {
        mView.showLoadingView()
        disposables.add(Observable.fromCallable(Callable {
            // Any exception thrown here, including from the cast, reaches the error consumer and
            // leads to getDataFail.
            val list = model.templateList as ArrayList<TagTemplateItem>
            // Sorts in place, so the return value is not needed.
            sortTemplates(list)
            // Appended after sorting, so it always ends the list and is never passed to the
            // comparator.
            list.add(TagTemplateItem(2, null))
            list
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(root?.bindUntilEvent(ActivityEvent.DESTROY) ?: ObservableTransformer { it })
                .doOnSubscribe(Consumer<Disposable> {
                    // The compose step above ends the stream when the activity is destroyed, or
                    // passes it through unchanged when root is null.
                    mView.showLoadingView()
                })
                .doFinally(Action {
                    // doFinally runs on success, error or disposal, so the loading view is hidden
                    // in each case.
                    mView.hideLoadingView()
                })
                .subscribe(Consumer<List<TagTemplateItem>> {
                    mView.showData(it)
                }, Consumer<Throwable> {
                    mView.getDataFail()
                }))
    }

    private fun sortTemplates(list: MutableList<TagTemplateItem>?): MutableList<TagTemplateItem> {
        if (list == null || list.isEmpty()) {
            return mutableListOf()
        }
        // current template will be put in the first position of the arrays
        val currentTemplateId = LQKConfiguration.getInstance().templateId
        // built-in template will be put in the tail position of the arrays
        val presetTemplateIDs = TagTemplateModel.builtInTemplateIds
        list.sortWith(PresetTemplateComparator(currentTemplateId, presetTemplateIDs))
        return list
    }

    private class PresetTemplateComparator(private val currentTemplateId: Long,
                                           private val presetTemplateIDs: LongArray) : Comparator<TagTemplateItem> {
        /**
         * A negative result puts first ahead of second. With current 5 and built-ins 1 and 2,
         * input 1, 3, 5, 7, 2 sorts to 5, 7, 3, 1, 2. sortWith is stable, and two built-ins
         * compare as 0, so they keep their input order.
         */
        override fun compare(first: TagTemplateItem, second: TagTemplateItem): Int {
            var c = 1
            val tid1 = first.entity.tagTemplateID
            val tid2 = second.entity.tagTemplateID
            if (tid1 == currentTemplateId && tid2 != currentTemplateId) {
                c = -1
            } else if (tid1 != currentTemplateId && tid2 == currentTemplateId) {
                c = 1
            } else if (presetTemplateIDs.contains(tid1) && !presetTemplateIDs.contains(tid2)) {
                c = 1
            } else if (!presetTemplateIDs.contains(tid1) && presetTemplateIDs.contains(tid2)) {
                c = -1
            } else if (!presetTemplateIDs.contains(tid1) && !presetTemplateIDs.contains(tid2)) {
                // Neither is built-in: the larger ID comes first.
                c = when {
                    tid2 < tid1 -> {
                        -1
                    }
                    tid2 == tid1 -> {
                        0
                    }
                    else -> {
                        1
                    }
                }
            } else {
                c = 0
            }
            return c
        }
    }
}
