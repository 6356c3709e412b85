/*
 * Keeps a vertical list of clothing size and color rows in an inflated container and exposes their
 * current values. Rows enter only through addOne, which fills in a blank info when given null,
 * rejects a size and color pair already present, and builds a ClothesMultiSizeItemView wired with
 * a duplicate check and with removal and batch-add callbacks. The readOnly flag and defaultPrice
 * are read at that moment, so setEditMode and setOldStockPrice must be called before adding the
 * rows they should affect. In edit mode, existing specs load their stock quantity from
 * ProductDataSource on an IO thread. A lone row cannot be removed.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.main.product.ProductDataSource
import com.ixsalia.rhodolite.R
import com.ixsalia.util.common.ToastUtil
import com.ixsalia.viewutil.getString
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ClothesMultiSizeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Built only on first use, which happens in loadQuantity.
     */
    private val dataSource: ProductDataSource by lazy { ProductDataSource(context) }
    //默认的零售价
    var defaultPrice = 0.0
    /**
     * Starts true, so until setEditMode(true) is called every new row goes through the read-only
     * branch of addOne.
     */
    var readOnly = true

    init {
        // Every other method looks up ll_multi_size_container from this layout and casts its
        // children to ClothesMultiSizeItemView, so the container must hold nothing else.
        LayoutInflater.from(context).inflate(R.layout.layout_clothes_multi_size_container_view, this)
    }

    // Returns true when no other item has the same size and color
    private fun isDuplicate(info: ClothesSizeInfo): Boolean {
        val infos = sizeInfos
        for (i in infos.indices) {
            val item = infos[i]
            if (item.size.name == info.size.name
                    && item.color.color == info.color.color
            ) {
                // A match with the same index is the info itself, so it is skipped; any other
                // match means the pair is taken. Callers show a toast when this returns false.
                if (item.index == info.index) {
                    continue
                }
                return false
            }
        }
        return true
    }

    private fun removeItemView(view: ClothesMultiSizeItemView) {
        findViewById<LinearLayout>(R.id.ll_multi_size_container).removeView(view)
        // With one row left, deletion is turned off so the remove button can never empty the list.
        if (findViewById<LinearLayout>(R.id.ll_multi_size_container).childCount == 1) {
            disableAllItems()
        }
    }

    private fun enableAllItems() {
        for (i in 0..findViewById<LinearLayout>(R.id.ll_multi_size_container).childCount - 1) {
            val item = findViewById<LinearLayout>(R.id.ll_multi_size_container).getChildAt(i) as ClothesMultiSizeItemView
            item.setDeletable(true)
        }
    }

    private fun disableAllItems() {
        for (i in 0..findViewById<LinearLayout>(R.id.ll_multi_size_container).childCount - 1) {
            val item = findViewById<LinearLayout>(R.id.ll_multi_size_container).getChildAt(i) as ClothesMultiSizeItemView
            item.setDeletable(false)
        }
    }

    private val itemViews: List<ClothesMultiSizeItemView>
        get() {
            val itemViewList: MutableList<ClothesMultiSizeItemView> = ArrayList()
            for (i in 0..findViewById<LinearLayout>(R.id.ll_multi_size_container).childCount - 1) {
                val item = findViewById<LinearLayout>(R.id.ll_multi_size_container).getChildAt(i) as ClothesMultiSizeItemView
                itemViewList.add(item)
            }
            return itemViewList
        }

    private fun addItemView(view: ClothesMultiSizeItemView) {
        // Going from one row to two turns deletion back on for the row already present; the new
        // view is added after this loop, so it keeps its own deletable state.
        if (findViewById<LinearLayout>(R.id.ll_multi_size_container).childCount == 1) {
            enableAllItems()
        }
        findViewById<LinearLayout>(R.id.ll_multi_size_container).addView(view)
    }

    fun addOne(info: ClothesSizeInfo?) {
        var tmpInfo = info
        // A null info means a blank row; in edit mode it starts at defaultPrice, and in both modes
        // it is flagged isAdd.
        if (tmpInfo == null) {
            if (!readOnly) {
                tmpInfo = ClothesSizeInfo(price = defaultPrice)
                tmpInfo.isAdd = true
            } else {
                tmpInfo = ClothesSizeInfo().apply { isAdd = true }
            }
        }
        if (!isDuplicate(tmpInfo)) {
            ToastUtil.showToast(context, getString(com.ixsalia.vip.R.string.pos_already_exists) + tmpInfo.color.name + "" + tmpInfo.size.name)
            return
        }
        // The row's own check: it returns false, after the same toast, when the info it is given
        // clashes with another row.
        val view = ClothesMultiSizeItemView(context) {
            if (!isDuplicate(it)) {
                ToastUtil.showToast(
                    context,
                    getString(com.ixsalia.vip.R.string.pos_already_exists) + it.color.name + "" + it.size.name
                )
                return@ClothesMultiSizeItemView false
            }
            true
        }
        // Rows that are read-only or newly added just show the info; an existing spec in edit mode
        // also fetches its stored quantity.
        if (readOnly || tmpInfo.isAdd) {
            view.originSizeInfo.accept(tmpInfo)
        } else {
            loadQuantity(tmpInfo, view)
        }
        view.editableSizeInfo.value!!.isAdd = tmpInfo.isAdd
        view.setEditable(readOnly)
        if (!readOnly) {
            // In edit mode only new rows may change quantity; existing specs keep the loaded stock
            // figure.
            view.setQtyEnabled(tmpInfo.isAdd)
        }
        view.setRemoveCallback { removeItemView(view) }
        // Each item in a batch goes through addOne again, so duplicates within the batch are
        // toasted and skipped one by one.
        view.setBatchCreateListener { colorSizeItemList ->
            for (item in colorSizeItemList) {
                addOne(item)
            }
        }
        // Unlike isDuplicate, this ignores index, so a row matching an existing size and color,
        // even one with the same index, is dropped without a toast.
        if (!isDuplicateView(view)) {
            addItemView(view)
        }
    }

    val sizeInfos: List<ClothesSizeInfo>
        get() {
            val infoList: MutableList<ClothesSizeInfo> = ArrayList()
            val views = itemViews
            for (i in views.indices) {
                // Values come in container order, one per row.
                infoList.add(views[i].editableSizeInfo.value!!)
            }
            return infoList
        }

    private fun loadQuantity(tmpInfo: ClothesSizeInfo, view: ClothesMultiSizeItemView) {
        view.originSizeInfo.accept(tmpInfo)
        // The product is looked up by index as a string on the IO scheduler. In RxJava 2 a null
        // from the callable becomes an error, so a missing product goes to ErrorIgnorer and the
        // row keeps the quantity from originSizeInfo.
        Observable.fromCallable<ProductEntity?> { dataSource.getProductByIndex(tmpInfo.index.toString()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(QuantityConsumer(view), ErrorIgnorer)
    }

    private class QuantityConsumer(private val item: ClothesMultiSizeItemView) : Consumer<ProductEntity?> {
        override fun accept(entity: ProductEntity?) {
            entity?.let {
                // toInt truncates, so a stored 2.0 shows as "2" and 2.7 also as "2".
                item.setQty(entity.quantity.toInt().toString())
            }
        }
    }

    /**
     * Swallows every lookup failure; the row simply keeps its shown quantity.
     */
    private object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }

    private fun isDuplicateView(view: ClothesMultiSizeItemView): Boolean {
        val views = itemViews
        for (i in views.indices) {
            if (views[i].editableSizeInfo.value!!.size.name == view.editableSizeInfo.value!!.size.name
                    && views[i].editableSizeInfo.value!!.color.color == view.editableSizeInfo.value!!.color.color) {
                return true
            }
        }
        return false
    }

    fun reset() {
        findViewById<LinearLayout>(R.id.ll_multi_size_container).removeAllViews()
        // A non-null default info skips the null branch of addOne, so this row gets neither
        // defaultPrice nor the isAdd flag there. On the emptied container isDuplicate sees no rows
        // and returns true, so the row is always added.
        addOne(ClothesSizeInfo())
    }

    /** 当前各行的颜色尺码 */
    fun getSizeList(): List<ClothesSizeInfo> = sizeInfos

    /**
     * @param editable false 时之后加入的行只读（已有的规格）
     */
    fun setEditMode(editable: Boolean) {
        readOnly = !editable
    }

    /** 原商品的进货价，作为新增规格的默认价 */
    fun setOldStockPrice(price: Double) {
        defaultPrice = price
    }

    /** 加一行；info 为空时加一个空行 */
    fun addSize(info: ClothesSizeInfo?) {
        addOne(info)
    }

    /** 清空后留一个空行 */
    fun clear() {
        reset()
    }
}
