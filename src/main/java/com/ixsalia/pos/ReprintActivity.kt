/*
 * Lists recent sale orders read from the local T_PRODUCTDOC table and a count of today's orders,
 * with detail, receipt and tag buttons on each row. onCreate starts a main-scope coroutine that
 * runs queryOrders on IO, wraps the rows in ReprintAdapter, and then fetches the count on IO.
 * ReprintAdapter passes taps, by row position, to a ReprintItemActionListener built on this
 * activity. receiptPrint and tagPrint first check for printers, then share printOrder, which
 * reports progress in tvMessage. onDestroy cancels the scope.
 */
package com.ixsalia.pos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.base.IxsaliaConnection
import com.ixsalia.entity.OrderListItem
import com.ixsalia.main.ShopSyncHelper
import com.ixsalia.pos.model.orders.SettleOrderDetail
import com.ixsalia.print.model.PrintJob
import com.ixsalia.print.model.PrintManager
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.dialog.LoadingDialog
import com.ixsalia.util.common.ToastUtil
import com.ixsalia.util.network.response.NetworkResponse3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 重打小票: 列出本店最近的销售单 (本地销售流水), 每行可看订单详情、重打小票、打印商品标签
 * (见 [ReprintItemActionListener]); 上方是云端今天收到的订单数
 */
class ReprintActivity : ActivityRoot(), CoroutineScope by MainScope() {

    /**
     * Stays null if queryOrders throws, and the list then keeps its empty view.
     */
    var adapter: ReprintAdapter? = null
    private lateinit var tvMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_reprint)
        setTitleTextView(R.string.reprint_title)

        tvMessage = findViewById(R.id.tv_reprint_message)
        val lvOrders = findViewById<ListView>(R.id.lv_reprint_orders)
        // AdapterView shows this view while the adapter is null or empty, so it covers both the
        // loading gap and a shop with no orders.
        lvOrders.emptyView = findViewById(R.id.tv_reprint_empty)
        launch {
            try {
                // The whole list is read on IO before the adapter exists, so a database exception
                // lands in the catch below instead of leaving a half-built list.
                adapter = ReprintAdapter(withContext(Dispatchers.IO) { queryOrders() }, ReprintItemActionListener(this@ReprintActivity))
                lvOrders.adapter = adapter
            } catch (e: Exception) {
                tvMessage.text = getString(R.string.cash_flow_load_failed, e.message.toString())
            }
            val count = withContext(Dispatchers.IO) { ReprintOrderCountRequest(ShopSyncHelper.getDayStartMillis(), null)() }
            findViewById<TextView>(R.id.tv_reprint_count).text = getString(R.string.reprint_count, count)
        }
    }

    override fun onDestroy() {
        // Cancelling the scope first stops pending queries and prints from writing to the views of
        // a destroyed activity.
        cancel()
        super.onDestroy()
    }

    fun showDialog() {
        LoadingDialog.show(this)
    }

    fun hideDialog() {
        LoadingDialog.dismiss(this)
    }

    /**
     * 订单的流水是否还在本机 (删除数据后可能已不在): 详情和打印都由本机流水生成
     */
    suspend fun loadOrder(order: OrderListItem): NetworkResponse3 = withContext(Dispatchers.IO) {
        // A null deletion flag counts as not deleted, and so does any value other than 1.
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
            "select count(*) from T_PRODUCTDOC where sOrderNo=? and nShopID=? and (nDeletionFlag is null or nDeletionFlag != 1)",
            arrayOf(order.orderNo, order.entityId)
        ).use {
            // Zero matching rows gives a failed response whose message is the localized
            // missing-order text, while a match puts the order number in the message.
            if (it.moveToFirst() && it.getInt(0) > 0) NetworkResponse3(true, 0, order.orderNo)
            else NetworkResponse3(false, 0, getString(R.string.reprint_order_missing, order.orderNo))
        }
    }

    fun showRequestErrorMessage(response: NetworkResponse3) {
        ToastUtil.showToast(response.message)
    }

    /**
     * 按订单的本机流水重打小票
     */
    fun receiptPrint(order: OrderListItem) {
        val model = ReceiptPrintModel.getInstance(this)
        // The check runs before the status line changes, so with no receipt printer the user sees
        // only a toast.
        if (model.printers.isEmpty()) {
            ToastUtil.showToast(R.string.reprint_no_printer)
            return
        }
        // If buildContents returns null, the job list is empty, and that empty list is still
        // passed to PrintManager.print.
        printOrder(order) { detail -> model.buildContents(detail)?.let { model.createJobs(it) }.orEmpty() }
    }

    /**
     * 订单的每件商品在标签打印机上打一张标签
     */
    fun tagPrint(order: OrderListItem) {
        val store = BarCodeTagPrintSettingStore.getInstance(this)
        if (store.printers.isEmpty()) {
            ToastUtil.showToast(R.string.tag_preview_no_printer)
            return
        }
        // mapNotNull drops every printer whose buildSettleContents returns null, so two tag
        // printers with one null content give one job.
        printOrder(order) { detail ->
            store.printers.mapNotNull { printer ->
                store.buildSettleContents(printer.identifier, detail)?.let { PrintManager.getPrinter(printer).createJob(it) }
            }
        }
    }

    /**
     * The status line changes at once. Building the detail, calling jobs and printing then all run
     * on IO, so the job builders run off the main thread, and an exception from any of these steps
     * becomes the failed message.
     */
    private fun printOrder(order: OrderListItem, jobs: (SettleOrderDetail) -> List<PrintJob>) {
        tvMessage.text = getString(R.string.reprint_printing, order.orderNo)
        launch {
            tvMessage.text = try {
                withContext(Dispatchers.IO) { PrintManager.print(jobs(ShopSyncHelper.buildSettleOrderDetail(order))) }
                getString(R.string.reprint_sent, order.orderNo)
            } catch (e: Exception) {
                getString(R.string.reprint_failed, e.message.toString())
            }
        }
    }

    /**
     * 订单列表, 每行: 时间 单号 金额, 详情 / 小票 / 标签
     */
    class ReprintAdapter(private val orders: List<Pair<OrderListItem, Long>>, private val listener: OnItemActionListener) : BaseAdapter() {

        interface OnItemActionListener {
            fun onInfoClick(position: Int)
            fun onReceiptPrintClick(position: Int)
            fun onTagPrintClick(position: Int)
        }

        override fun getCount() = orders.size

        override fun getItem(position: Int): OrderListItem = orders[position].first

        override fun getItemId(position: Int) = position.toLong()

        /**
         * The three listeners are set again on every bind, so a recycled row calls back with its
         * current position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_reprint_order, parent, false)
            val (order, time) = orders[position]
            // Date treats the time as epoch milliseconds, and the text follows the device's
            // default locale.
            view.findViewById<TextView>(R.id.tv_reprint_order).text = parent.context.getString(R.string.reprint_order,
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time)), order.orderNo,
                AmountFormatter.format(order.orderAmount))
            view.findViewById<View>(R.id.btn_reprint_info).setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                listener.onInfoClick(position)
            }
            view.findViewById<View>(R.id.btn_reprint_receipt).setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                listener.onReceiptPrintClick(position)
            }
            view.findViewById<View>(R.id.btn_reprint_tag).setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                listener.onTagPrintClick(position)
            }
            return view
        }
    }

    companion object {
        /** 列出的订单数 */
        private const val MAX_ORDERS = 50

        @JvmStatic
        fun getStarter(context: Context): Intent = Intent(context, ReprintActivity::class.java)

        /**
         * 最近的订单: 销售 (100001) 流水按订单号合计, 新的在前, 各带最后一条流水的时间
         */
        private fun queryOrders(): List<Pair<OrderListItem, Long>> {
            // The same shop id filters the query and becomes each item's entityId, which loadOrder
            // later uses to find the order's rows again.
            val shopId = RootApplication.getDbHelper().getShopId()
            val result = ArrayList<Pair<OrderListItem, Long>>()
            // The query leaves out rows without an order number and rows whose deletion flag is 1.
            // An order whose rows received 10.5 and 4.5 gets an amount of 15.0 and the later of
            // the two row times. The limit is bound as text.
            IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "select sOrderNo, max(nDateTime) as t, sum(fReceived), max(nUserID) from T_PRODUCTDOC where nShopID=? "
                        + "and (nDeletionFlag is null or nDeletionFlag != 1) and nProductTransacType = 100001 "
                        + "and sOrderNo is not null group by sOrderNo order by t desc limit ?",
                arrayOf(shopId, MAX_ORDERS.toString())
            ).use {
                // An empty result leaves the list empty, so the empty view shows.
                while (it.moveToNext()) {
                    result.add(OrderListItem(it.getString(0), shopId, null, it.getDouble(2), it.getLong(3)) to it.getLong(1))
                }
            }
            return result
        }
    }
}
