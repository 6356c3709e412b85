/*
 * Drives the stock-count screen. loadInventoryOrder or createInventoryOrder sets orderId, and
 * list, count, search and submit calls stop early or show a message while it is 0. Reads go
 * through execute, which runs the repository call on the io scheduler and reports to the view on
 * the main thread. Each execute subscription is kept in disposables, so destroy cancels pending
 * callbacks. Edits from the count dialog go through change, which returns a ConnectableObservable
 * that does nothing until the dialog connects it, and submitting blocks the back key while a
 * submit runs.
 */
package com.ixsalia.product.checkproduct.stockinventory

import android.content.Context
import android.view.View
import com.ixsalia.db.entity.ProductSku
import com.ixsalia.product.checkproduct.adapter.ProductSelectAdapter
import com.ixsalia.product.checkproduct.datasource.ProductCheckRepository
import com.ixsalia.product.checkproduct.repository.delegate.DelegatingProductCheckRepository
import com.ixsalia.product.checkproduct.view.StockInventoryView
import com.ixsalia.rhodolite.R
import com.ixsalia.ui.dialog.AccountPickerDialog
import com.ixsalia.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observables.ConnectableObservable
import io.reactivex.schedulers.Schedulers

/**
 * 库存盘点：进行中的盘点单（没有时新建），已盘点、未盘点的商品分页列出，逐个录入盘点数量，提交后库存改为盘点数量。
 * 数据经 DelegatingProductCheckRepository 来自本地数据库或服务器（联网模式）；在后台线程读写，在主线程回调页面。
 */
class StockInventoryPresenter(private val context: Context, private val view: StockInventoryView) {

    private val repository: ProductCheckRepository = DelegatingProductCheckRepository(context)
    private val disposables = CompositeDisposable()

    /** 进行中的盘点单，0 为没有 */
    private var orderId = 0L
    private var pageIndex = 0
    private var submitting = false

    /**
     * 取进行中的盘点单：有则接着盘点，没有则显示"新建盘点单"
     */
    fun loadInventoryOrder() {
        view.showLoadingView()
        // The value from getLastSyncTime is passed to setOrder as the order id; 0 shows the create
        // button instead of loading lists.
        execute({ repository.getLastSyncTime() }, { id ->
            view.hideLoadingView()
            setOrder(id)
        }, {
            view.hideLoadingView()
            view.showLoadDataFailView()
        })
    }

    fun createInventoryOrder() {
        execute({ repository.getCheckStatus() }, { status ->
            if (status.first) {
                setOrder(status.second)
            }
        })
    }

    private fun setOrder(id: Long) {
        orderId = id
        // The create button is visible only while no order is open; once an order is set, refresh
        // reloads the counts and the first page.
        view.setCreateInventoryOrderButtonVisibility(if (id == 0L) View.VISIBLE else View.GONE)
        if (id != 0L) {
            view.refresh()
        }
    }

    /**
     * @param checked true 已盘点（盘点单中）的商品，false 未盘点的商品
     */
    fun queryTotalCount(checked: Boolean) {
        if (orderId == 0L) {
            return
        }
        execute({ repository.countProducts(checked, orderId) }, { view.setCountTotalProductNum(it) })
    }

    /**
     * @param refresh true 从第一页重新加载，false 加载下一页
     */
    fun loadData(refresh: Boolean, checked: Boolean) {
        if (orderId == 0L) {
            view.setNewData(ArrayList())
            return
        }
        // The index moves on before the request, so with PAGE_SIZE 50 the third load after a
        // refresh asks for page 2.
        pageIndex = if (refresh) 0 else pageIndex + 1
        // Copied into a local so the background lambda uses this call's page, even if another
        // loadData changes pageIndex first.
        val page = pageIndex
        execute({
            if (checked) repository.listProducts(PAGE_SIZE, page, orderId)
            else repository.listUncheckedProducts(PAGE_SIZE, page, orderId)
        }, { list ->
            if (refresh) view.setNewData(list) else view.addDataAll(list)
            // A short page ends paging: 50 rows means more may follow, while 37 rows means the
            // list is complete.
            view.loadComplete(list.size < PAGE_SIZE)
        })
    }

    /**
     * 按名称或条码找商品：一个时直接打开盘点框，多个时先选择
     *
     * @param clearQuery 找完后清空搜索框，好接着扫下一个
     */
    fun search(filter: String, clearQuery: Boolean) {
        if (orderId == 0L) {
            view.showMsg(R.string.pos_stock_inventory_create_order_first)
            return
        }
        execute({ repository.searchProducts(filter, PAGE_SIZE, 0, orderId) }, { list ->
            when (list.size) {
                0 -> view.showMsg(R.string.pos_check_product_not_found)
                1 -> view.showStockInventoryDialog(list[0])
                else -> {
                    val picker = AccountPickerDialog<ProductSku>(context)
                    // The picker gets a mutable copy, and the callback indexes the original list,
                    // which is in the same order.
                    val adapter = ProductSelectAdapter(context, list.toMutableList(), object : AccountPickerDialog.AccountSelectListener {
                        override fun onSelected(position: Int) {
                            view.showStockInventoryDialog(list[position])
                        }
                    })
                    adapter.setDialog(picker)
                    picker.setTitleText(context.getString(R.string.pos_check_product_select))
                    picker.setAdapter(adapter)
                    picker.show()
                }
            }
            // Runs after all three cases, including not found.
            if (clearQuery) {
                view.emptyQueryText()
            }
        })
    }

    /**
     * 商品现在的库存（重新盘点时显示）
     */
    fun queryCost(productId: Long): Observable<Double> {
        // When the first element from getStockDifference is false, the observable completes
        // without a value. The caller picks the thread it observes on.
        return Observable.fromCallable { repository.getStockDifference(productId) }
                .filter { it.first }
                .map { it.second }
                .subscribeOn(Schedulers.io())
    }

    /**
     * 改盘点单中一个商品的盘点数量和原因
     *
     * @param isMultiThread 盘点框由搜索打开（商品不一定在列表的 position 处），成功后重新加载列表
     */
    fun verifyEnabled(product: ProductSku, position: Int, isMultiThread: Boolean): ConnectableObservable<Boolean> {
        return change({ repository.insertProduct(product, orderId) }, {
            // A dialog opened from search may show a product that is not at position, so the whole
            // list reloads. Otherwise only that row is redrawn.
            if (isMultiThread) view.refresh() else view.update(position)
        })
    }

    /**
     * 把一个未盘点的商品连同盘点数量加入盘点单
     */
    fun verifyDisabled(product: ProductSku, position: Int, isMultiThread: Boolean): ConnectableObservable<Boolean> {
        return change({ repository.updateProduct(product, orderId) }, {
            // The product moves to the counted tab, so it leaves the unchecked list at position.
            if (isMultiThread) view.refresh() else view.remove(position)
        })
    }

    /**
     * 把商品移出盘点单（回到未盘点）
     */
    fun delete(product: ProductSku, position: Int, isMultiThread: Boolean): ConnectableObservable<Boolean> {
        return change({ repository.deleteProduct(product, orderId) }, {
            if (isMultiThread) view.refresh() else view.remove(position)
        })
    }

    /**
     * 后台执行 work，成功（true）后在主线程执行 done；由盘点框订阅后 connect
     */
    private fun change(work: () -> Boolean, done: () -> Unit): ConnectableObservable<Boolean> {
        // publish makes the work run once on connect, and every subscriber added before that sees
        // the same result. done runs only when work returns true, so false reaches subscribers
        // with no view change. An error is toasted and still passed on to subscribers.
        return Observable.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { if (it) done() }
                .doOnError { ToastUtil.showToast(it.message) }
                .publish()
    }

    /**
     * 提交盘点单：盘点的商品库存改为盘点数量，记下盈亏，盘点单结束
     */
    fun submit() {
        if (orderId == 0L) {
            view.showMsg(R.string.pos_stock_inventory_create_order_first)
            return
        }
        submitting = true
        view.showDataLoadingView()
        // Shared by the success, failure and error paths, so the loading view is always hidden and
        // submitting is reset.
        val done: (Boolean) -> Unit = { success ->
            submitting = false
            view.hideDataLoadingView()
            if (success) {
                // Clearing the id makes later loads show an empty list until a new order is set.
                orderId = 0
                view.successSubmit()
                view.showMsg(R.string.pos_stock_inventory_submit_success)
            } else {
                view.showMsg(R.string.pos_stock_inventory_submit_fail)
            }
        }
        // The Boolean from hasPendingCheck decides success; an exception is reported as failure
        // through done(false).
        execute({ repository.hasPendingCheck(orderId) }, done, { done(false) })
    }

    /**
     * 提交中不离开页面；否则执行 back（盘点单留着，下次接着盘点）
     */
    fun handleBackPressed(back: () -> Unit) {
        if (!submitting) {
            back()
        }
    }

    fun destroy() {
        // Cancels running execute calls so no view method is called after the screen is gone;
        // observables from change are not tracked here.
        disposables.dispose()
    }

    /**
     * T must be non-null because fromCallable turns a null result into an error, which then
     * reaches failed.
     */
    private fun <T : Any> execute(work: () -> T, done: (T) -> Unit, failed: (Throwable) -> Unit = {}) {
        disposables.add(Observable.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ done(it) }, { error ->
                    error.printStackTrace()
                    // Every error is toasted before the caller's failed handler runs.
                    ToastUtil.showToast(error.message)
                    failed(error)
                }))
    }

    companion object {
        private const val PAGE_SIZE = 50
    }
}
