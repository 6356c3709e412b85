/*
 * Shows products as a paged grid of pageSize = rows × columns cells, with each page's cells filled
 * in the order indexMap gives rather than in list order. setColumns must run before any data is
 * padded or any holder is created, because both steps divide by its values. resetData, insertData
 * and appendData pad their lists with placeholder items up to whole pages. convert and getItem
 * read through mapPosition, and placeholders keep their cell but draw nothing.
 */
package com.ixsalia.main.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.main.ProductMultiItem
import com.ixsalia.rhodolite.R
import com.ixsalia.util.AppLog
import com.ixsalia.util.CollectionUtil
import hugo.weaving.DebugLog

class ProductReplenishmentAdapter(data: List<ProductMultiItem>?) : BaseMultiItemQuickAdapter<ProductMultiItem, BaseViewHolder>(data) {

    private var pageSize: Int = 0
    private var columnCount: Int = 0

    private var totalCount = 0

    /**
     * One shared entity with id 0 backs every placeholder and the add-view item, and convert hides
     * any cell whose product id is 0.
     */
    private val emptyEntity: ProductEntity = ProductEntity(0L, null, null, 0, 0L)
    private val pendingItems: ArrayList<ProductMultiItem> = ArrayList()

    companion object {
        // This table is indexed by position % pageSize, so pageSize must be between 1 and 9 or
        // mapPosition fails.
        private val indexMap = intArrayOf(0, 3, 6, 1, 4, 7, 2, 5, 8)
    }

    init {
        addItemType(0, R.layout.pos_activity_product_item_rv)
        addItemType(1, R.layout.pos_activity_product_item_empty)
        addItemType(2, R.layout.pos_activity_product_item_add_nodata_rv)
    }

    override fun convert(holder: BaseViewHolder, item: ProductMultiItem) {
        val positions = holder.layoutPosition - headerLayoutCount
        if (holder.itemViewType == 0) {
            val adjustPotion = mapPosition(positions)
            AppLog.log(BaseQuickAdapter.TAG, "onBindViewHolder() called with: holder = [" + holder + "], adjustPotion = [" + adjustPotion + "], positions = [" + positions + "]")
            // Reads mData at the mapped index instead of using item, so layout position p shows
            // entry mapPosition(p).
            val pProduct = mData[adjustPotion].product
            if (pProduct.id != 0L) {
                holder.getView<View>(R.id.rv_product_list_item_view).visibility = View.VISIBLE
                val product_count = String.format("%s:%s", mContext.getString(R.string.pos_product_check_sum_qty), pProduct.quantityString)
                holder.setText(com.ixsalia.db.R.id.product_price, product_count)
                holder.getView<TextView>(com.ixsalia.db.R.id.product_name).text = pProduct.name
            } else {
                holder.getView<View>(R.id.rv_product_list_item_view).visibility = View.INVISIBLE
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    // Remaps a position inside a page through indexMap
    fun mapPosition(positions: Int): Int {
        // Keeps the page start and remaps only the offset within the page: with pageSize 9,
        // position 10 gives 10 - 1 + indexMap[1] = 12.
        return positions - positions % pageSize + indexMap[positions % pageSize]
    }

    override fun getItem(position: Int): ProductMultiItem? {
        val adjustPosition = mapPosition(position)
        return super.getItem(adjustPosition)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, positions: Int) {
        super.onBindViewHolder(holder, positions)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        val recyclerView = recyclerView
        val layoutManager = recyclerView.layoutManager
        // Gives each cell an equal share of the layout manager's inner width, which needs the
        // adapter attached to a RecyclerView with a layout manager and a nonzero columnCount.
        val width = (layoutManager!!.width - layoutManager.paddingRight - layoutManager.paddingLeft) / columnCount
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            this.width = width
        }
        return holder
    }

    fun replaceRange(data: MutableList<ProductMultiItem>, startIndex: Int, endIndex: Int) {
        val sizeBefore = mData.size
        CollectionUtil.removeMatchingInRange(mData, null, startIndex + 1, endIndex)
        // The removed count is taken from the change in size, and the notice is shifted by the
        // header count into adapter positions. New items then go in right after startIndex.
        notifyItemRangeRemoved(startIndex + 1 + headerLayoutCount, sizeBefore - mData.size)
        insertData(startIndex + 1, data)
    }

    fun insertData(index: Int, newData: MutableList<ProductMultiItem>) {
        totalCount += newData.size
        // Pads the caller's list in place before adding it, so a non-empty batch ends on a page
        // boundary of its own. appendData skips this step when isAppend is true.
        if (newData.size != 0) {
            padWithEmpty(newData)
        }
        super.addData(index, newData)
        AppLog.log("_Model", "addData() called with: newData = [" + mData.size + "]")
    }

    fun appendData(newData: MutableList<ProductMultiItem>, isAppend: Boolean) {
        totalCount += newData.size
        if (newData.size != 0 && !isAppend) {
            padWithEmpty(newData)
        }
        super.addData(newData)
        AppLog.log("_Model", "addData() called with: newData = [" + mData.size + "]")
    }

    fun setColumns(row: Int, column: Int) {
        columnCount = column
        pageSize = row * column
    }

    @DebugLog
    fun resetData(data: ArrayList<ProductMultiItem>, hasAddView: Boolean) {
        totalCount = data.size

        if (hasAddView) {
            data.add(0, ProductMultiItem(2,
                    emptyEntity))
        }
        // totalCount leaves out the add-view item, but padding includes it: 10 products plus the
        // add-view item make 11, and pageSize 9 then adds 7 placeholders for 18 in all. With no
        // products, only the add-view item is added, unpadded.
        if (totalCount != 0) {
            padWithEmpty(data)
        }
        super.setNewData(data)
    }

    // Fills the last page up with empty items
    private fun padWithEmpty(list: MutableList<ProductMultiItem>?) {
        if (list != null) {
            // A list that already fills a whole number of pages gets nothing added.
            val left = list.size % pageSize
            if (left != 0) {
                if (left < pageSize) {
                    val offset = pageSize - left
                    var i = 0
                    while (i < offset) {
                        list.add(ProductMultiItem(0, emptyEntity))
                        i++
                    }
                }
            }
        }
    }
}
