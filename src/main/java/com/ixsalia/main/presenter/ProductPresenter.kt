/*
 * Looks up one product off the main thread and pushes its formatted quantity to the view; any
 * error is dropped.
 */
package com.ixsalia.main.presenter

import android.content.Context
import com.ixsalia.main.product.ProductDataSource
import com.ixsalia.main.view.ProductView
import com.ixsalia.util.ToastUtil
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ProductPresenter(val context: Context, val productView: ProductView) :
    ProductLoader {

    private val dataSource: ProductDataSource by lazy {
        ProductDataSource(context)
    }

    override fun loadProduct(productID: String) {
        Single.fromCallable {
            dataSource.getProductByIndex(productID)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // In RxJava 2 a null from the callable arrives as an error, not as a value, so the
                // old quantity stays on screen either way.
                it?.let { entity ->
                    val str = ToastUtil.formatNumber(context, entity.quantity, false)
                    productView.setCurrentQty(str)
                }
            }, ProductPresenter.ErrorIgnorer)
    }

    /**
     * Swallows every error, so a failed lookup leaves the view unchanged.
     */
    private object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }
}
