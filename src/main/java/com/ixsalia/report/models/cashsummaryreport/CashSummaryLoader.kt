/*
 * Runs a cash summary model's loadSummary on the io scheduler and delivers the resulting entity to
 * its listener on the Android main thread. Models are looked up by listener in a weak map, and the
 * model is held only weakly.
 */
package com.ixsalia.report.models.cashsummaryreport

import com.ixsalia.report.models.orders.CashSummaryDetailEntity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * 在后台读取收银汇总：按界面找到它的模型（[CashSummaryDetail.setListener] 时登记），
 * 读完在主线程交回界面
 */
object CashSummaryLoader {
    private val models = WeakHashMap<CashSummaryListener, WeakReference<CashSummaryDetail>>()

    @JvmStatic
    fun register(listener: CashSummaryListener, model: CashSummaryDetail) {
        // A later registration for the same listener replaces the earlier model.
        models[listener] = WeakReference(model)
    }

    @JvmStatic
    fun load(listener: CashSummaryListener) {
        // Returns silently if the listener was never registered or its model has been collected.
        val model = models[listener]?.get() ?: return
        Observable.fromCallable { model.loadSummary() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ entity: CashSummaryDetailEntity ->
                listener.onLoadCashSummaryDetail(entity.item, entity.doubles, entity.cashSummaryModel)
            }, Throwable::printStackTrace)
    }
}
