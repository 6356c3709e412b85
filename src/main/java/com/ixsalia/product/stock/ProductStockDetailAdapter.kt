/*
 * Binds each stock row map to one row of the item layout. The first cell shows the row's 1-based
 * position. The next four cells show the nDateTime, sStockQty, sStockPrice and nStatus values
 * after formatting, and any further cells are hidden. Each bound row's horizontal scroll view is
 * registered with the rolling view that the activity passes in.
 */
package com.ixsalia.product.stock

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixsalia.rhodolite.R
import com.ixsalia.ui.layout.SimultaneousRollingView
import com.ixsalia.util.StringUtil
import com.ixsalia.util.ToastUtil
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("DefaultLocale")
class ProductStockDetailAdapter(context: Context, data: ArrayList<Map<String, String>>, resource: Int, productStockRollingView: SimultaneousRollingView)
    : BaseQuickAdapter<Map<String, String>, BaseViewHolder>(resource, data) {
    private val rollingView = productStockRollingView

    /**
     * Uses the device default locale and is created on first bind.
     */
    val simpleDate: SimpleDateFormat by lazy { SimpleDateFormat("yyyy/MM/dd HH:mm:ss") }

    override fun convert(holder: BaseViewHolder?, map: Map<String, String>?) {

        val tv = holder?.getView<View>(R.id.stock_item_1)?.findViewById<TextView>(R.id.text)
        // Throws if the holder is null.
        val times = holder?.getView<ViewGroup>(R.id.times)!!

        // Re-links each cell to its text view through its tag on every bind, as the activity does
        // for the header.
        val titleOfTime = Array(times.childCount) { i -> times.getChildAt(i) }
        for (v in titleOfTime) {
            v.tag = v.findViewById<View>(R.id.text)
        }
        /*
         * rollingView  记录所有listView 以及本身
         * 表头对应操作的改变，也是改变表头的内容及参数，所以在convert方法中，最合适
         */
        rollingView.addScrollView(holder!!.getView<HorizontalScrollView>(R.id.simultaneousRollingView))

        /**
         * 为表格中的item 设置对应的值
         */
        tv?.setText((holder.layoutPosition + 1).toString())
        // Key order must match the header titles in afterSetData.
        val title = listOf("nDateTime", "sStockQty", "sStockPrice", "nStatus")
        titleOfTime.forEachIndexed { columnPosition, view ->
            if (columnPosition < title.size) {
                val entryKey = title[columnPosition]
                val entryVal = map?.get(entryKey)
                // A missing or empty value shows an empty cell.
                if (!entryVal.isNullOrEmpty()) {
                    // nStatus "0" becomes "Y" and any other value becomes "N"; nDateTime is parsed
                    // as milliseconds since the epoch.
                    val transformVal = when (entryKey) {
                        "nStatus" -> if (StringUtil.toInt(entryVal) == 0)
                            "Y" else
                            "N"
                        "nDateTime" -> simpleDate.format(Date(StringUtil.toLong(entryVal)))
                        "sStockQty" -> ToastUtil.formatNumber(entryVal, false, true)
                        "sStockPrice" -> ToastUtil.formatNumber(entryVal, true, true)
                        else -> entryVal
                    }
                    view?.visibility = View.VISIBLE
                    (view?.tag as TextView).text = transformVal
                } else {
                    // An empty cell stays visible with blank text, so its column keeps its place.
                    view?.visibility = View.VISIBLE
                    (view?.tag as TextView).text = ""
                }
            } else {
                // Cells beyond the four keys are hidden.
                view?.visibility = View.GONE
            }
        }
    }
}
