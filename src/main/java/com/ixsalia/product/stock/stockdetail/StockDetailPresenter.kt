/*
 * Loads stock details for a product away from the main thread and hands them to the view: remote
 * results through addRemoteData, local ones through addLocalData. Each load runs the repository on
 * the RxJava io scheduler, then switches to the main thread for the view call. Errors are only
 * printed, and the view receives a new ArrayList copy of the rows.
 */
package com.ixsalia.product.stock.stockdetail

import android.content.Context
import com.ixsalia.product.stock.StockDetailView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * View 控制层的一些事情放到 view 中去了，
 * Presenter 只做对象接口调用的组装和调用
 */
class StockDetailPresenter constructor(context: Context,
        val view: StockDetailView
) : StockDetailContract {

    private val stockRepository: StockRepository by lazy { StockRepository(context)  }

    override fun loadRemoteDetails(productId: Long) {
        Observable.fromCallable {
            stockRepository.loadDetails(productId, true)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataList -> view.addRemoteData(ArrayList(dataList))}, { it.printStackTrace() })
    }

    override fun loadLocalDetails(productId: Long) {
        Observable.fromCallable {
            stockRepository.loadDetails(productId, false)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataList -> view.addLocalData(ArrayList(dataList))}, { it.printStackTrace() })
    }
}
