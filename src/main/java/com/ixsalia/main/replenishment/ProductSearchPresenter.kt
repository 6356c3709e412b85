/*
 * Finds products for replenishment screens. Barcode lookups return a page directly. Category
 * queries run through RxJava and push their results into the ReplenishmentView passed to the
 * constructor, either replacing the view's list or appending to it. Any load failure only shows a
 * toast through one shared handler. The init block fixes the page size at 10 and builds the data
 * source from the same ActivityRoot.
 */
package com.ixsalia.main.replenishment

import android.content.Context
import android.util.Log
import com.ixsalia.db.DbCommonMethod
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.entity.ProductTypeEntity
import com.ixsalia.entity.ProductDialogEntity
import com.ixsalia.main.ProductMultiItem
import com.ixsalia.main.presenter.ProductListPresenter
import com.ixsalia.main.activity.ProductDataSource
import com.ixsalia.main.activity.impl.ProductDataSourceImpl
import com.ixsalia.product.models.RetailProductBusinessModel
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.util.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class ProductSearchPresenter(mContext: ActivityRoot, mView: ReplenishmentView) {
    private val mView: ReplenishmentView
    private val pageSize: Int
    private val context: Context
    private val productCounter: ProductDataSource
    /**
     * Tries an exact barcode query first and falls back to a substring match only when that yields
     * null or nothing; for "123" the fallback pattern is "%123%". The model is closed before
     * returning in both cases, and the result may still be null.
     */
    fun searchProductsByBarcode(sBarcode: String, page: Int): ArrayList<ProductEntity>? {
        val model = RetailProductBusinessModel(context)
        var list: ArrayList<ProductEntity>? = model.queryProductsByBarcode(sBarcode, pageSize, page, true)
        if (list == null || list.isEmpty()) {
            list = model.queryProductsLikeBarcode("%$sBarcode%", pageSize, page)
        }
        model.close()
        return list
    }

    /**
     * When isRefresh is true the result replaces the view's list and begin, showEmpty and hasMore
     * are not used; otherwise they go to the view with the appended page. Mode 1 runs the query
     * itself on the main thread and any other mode runs it on the io scheduler, while results are
     * always delivered on the main thread.
     */
    fun queryProductByType3(productTypeEntity: ProductTypeEntity, isRefresh: Boolean, begin: Int, mode: Int,
                            showEmpty: Boolean, hasMore: Boolean) {
        Log.d(TAG, "queryProductByType() called with: productTypeEntity = [" + productTypeEntity.name + "], isRefresh = [" + isRefresh + "], begin = [" + begin + "]")
        Observable.fromCallable(Callable {
            Log.e(TAG, "queryProductByType: ${Thread.currentThread().name}")
            productCounter.queryProducts(productTypeEntity.ID,
                    DbCommonMethod.getValue("tp"), begin, mode)
        }).subscribeOn(if (mode == 1) AndroidSchedulers.mainThread() else Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<ProductMultiItem>> { productEntities ->
                    if (isRefresh) {
                        mView.setNewProductData(productEntities)
                    } else {
                        mView.addProductData(productEntities, begin, showEmpty, hasMore)
                    }
                }, ProductLoadErrorHandler.instance)
    }

    fun countProducts(id: Long): Int {
        return productCounter.queryStockCount(id)
    }

    /**
     * Stateless error consumer whose private constructor allows only the single instance; the
     * throwable is dropped after the toast.
     */
    class ProductLoadErrorHandler private constructor() : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            ToastUtil.showToast("load data fail!")
        }

        companion object {
            val instance = ProductLoadErrorHandler()
        }
    }

    /**
     * Only the type varies with sType; every other builder value is a fixed blank or default.
     */
    fun buildDialogEntity(sType: String): ProductDialogEntity? {
        return ProductDialogEntity.Builder()
                .productId("")
                .productName("")
                .barcode("")
                .price("")
                .qty("")
                .showWhere(3)
                .stockPrice("")
                .type(sType)
                .isStockManage(false)
                .vipPrice("")
                .hotKey("")
                .priceType("0")
                .weight("true")
                .clothesSizeInfos(ArrayList())
                .barcodeScaleOpen(false)
                .plu("0")
                .scaleCode("")
                .build()
    }

    /**
     * Returns (total amount, total sales volume); e.g. amounts 2.5 and 4.0 with volumes 1 and 3
     * give (6.5, 4.0), and an empty list gives (0.0, 0.0).
     */
    fun sumAmountAndVolume(mList: ArrayList<PosActivityProductEntity>): Pair<Double, Double> {
        var amount = 0.0
        var quantity = 0.0
        mList.forEach {
            amount += it.amount
            quantity +=it.salesVolumes
        }
        return Pair(amount,quantity)

    }

    companion object {
        private val TAG = ProductListPresenter::class.java.simpleName
    }

    init {
        this.mView = mView
        pageSize = 10
        context = mContext
        productCounter = ProductDataSourceImpl(mContext)
    }
}
