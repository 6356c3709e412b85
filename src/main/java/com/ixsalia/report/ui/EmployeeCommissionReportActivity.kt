/*
 * Shows an employee commission report as a list. On each resume, the selected date range and user
 * ID are packed into a report filter entity and passed to the view model. The view model's
 * employee-entry stream refills the adapter, and its total-amount stream updates the summary
 * header. Whenever the adapter has data, it puts a header row at position 0 and shifts every entry
 * down by one. Tapping an entry opens the transaction report for it. Both subscriptions are kept
 * in the view model's disposable container, which is cleared when the activity is destroyed.
 */
package com.ixsalia.report.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixsalia.basic.RootApplication
import com.ixsalia.commission.EmployeeCommissionReportEntity
import com.ixsalia.report.models.ReportInitValueEntity
import com.ixsalia.report.models.ReportModel2
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.ToastUtil
import io.reactivex.functions.Consumer

class EmployeeCommissionReportActivity : ReportRoot() {

    /**
     * Created on first access with the activity, so it exists before setListView subscribes to it;
     * getModel, showData and onDestroy all share this one instance.
     */
    val viewModel: EmployeeCommissionReportVM by lazy {
        EmployeeCommissionReportVM(activity)
    }

    override fun getModel(): ReportModel2 = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleTextViewHideRightView(R.string.commissions_report)
        setFilterDate(0, true)
        setFilterOther(1)
        setOnClickListenerByShowType(null, null, 0)
        setListView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the list and total subscriptions, which hold the adapter and the header text view,
        // so no update reaches the views of a destroyed activity.
        viewModel.clearDisposables()
    }

    private fun setListView() {
        // The summary header shows only the total amount, so its quantity block is hidden.
        val headerView = LayoutInflater.from(activity).inflate(R.layout.pos_report_header, null)
        headerView.findViewById<View>(R.id.sum_qty_l).visibility = View.GONE
        val sum_amount = headerView.findViewById<TextView>(R.id.sum_amount)
        listView!!.addHeaderView(headerView)
        val adapter = EmployeeCommissionAdapter(activity)
        listView.adapter = adapter
        listView.emptyView = findViewById(com.ixsalia.takeaway.R.id.no_data)
        // Each emitted list replaces the whole adapter contents through setData.
        viewModel.disposables.add(
                viewModel.employeeEntries.subscribe(Consumer {
                    adapter.setData(it)
                })
        )
        viewModel.disposables.add(
                viewModel.totalAmountRelay.subscribe(Consumer {
                    sum_amount.setText(ToastUtil.formatAmount(it, true, true, RootApplication.dbVersion))
                })
        )
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume also refreshes the figures after returning from the
        // transaction report opened by a row tap.
        showData()
    }

    override fun showData() {
        val dates = this.dates
        // The first two entries of dates are used as the start and end of the range.
        val entity = ReportInitValueEntity.Builder(dates.get(0), dates.get(1)).withUserID(nUserID).build()
        viewModel.onFilterChanged(entity)
    }

    override fun setHanderOther(msg: Message?) {
    }

    class EmployeeCommissionAdapter(val context: Context) : BaseAdapter() {

        private val items = mutableListOf<EmployeeCommissionReportEntity>()

        private val headerViewType = 1

        /**
         * Only position 0 of a non-empty list is header type 1. Every other position gets the
         * BaseAdapter default type 0, which is why getViewTypeCount returns 2.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0 && !items.isEmpty()) {
                headerViewType
            } else {
                super.getItemViewType(position)
            }
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var contentView = convertView
            val content: ContentViewHolder?
            val header: HeaderViewHolder?
            if (contentView == null) {
                if (getItemViewType(position) != headerViewType) {
                    contentView = LayoutInflater.from(context).inflate(R.layout.item_employee_commission_report_content, null)
                    content = ContentViewHolder(contentView!!)
                    contentView.tag = content
                    header = null
                } else {
                    contentView = LayoutInflater.from(context).inflate(R.layout.item_employee_commission_report_header, null)
                    header = HeaderViewHolder(contentView!!)
                    contentView.tag = header
                    content = null
                }
            } else {
                // A recycled view already carries the holder of its own type in its tag, because
                // the list only hands back views of the same view type.
                if (getItemViewType(position) != headerViewType) {
                    content = contentView.tag as ContentViewHolder
                    header = null
                } else {
                    header = contentView.tag as HeaderViewHolder
                    content = null
                }
            }
            // Header rows need no binding, since their layout is static.
            if (getItemViewType(position) != headerViewType) {
                val item = getItem(position)
                content!!.nameView.text = item.name
                content.accountView.text = item.account
                content.commissionNameView.text = item.commissionName
                content.orderCountView.text = item.orderCount
                content.saleAmountView.text = ToastUtil.formatAmount(item.saleAmount, true, true, RootApplication.dbVersion)
                content.commissionAmountView.text = ToastUtil.formatAmount(item.commissionAmount, true, true, RootApplication.dbVersion)
                // The listener is set on every bind, so a recycled view opens the entity of the
                // row it currently shows.
                content.itemView.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(it)
                    val intent = Intent(context, TransactionReport::class.java)
                    intent.putExtra("REPORT_INIT_VALUE_ENTITY", item)
                    context.startActivity(intent)
                }
            }
            return contentView!!
        }

        /**
         * With three entries, getCount is 4: position 0 is the header, and positions 1 to 3 map to
         * items[0] to items[2]. The header position and an empty list get a blank entity instead.
         */
        override fun getItem(position: Int): EmployeeCommissionReportEntity {
            return if (getItemViewType(position) != headerViewType &&
                    !items.isEmpty()) {
                //减一为Header腾出位置
                items[position - 1]
            } else {
                EmployeeCommissionReportEntity()
            }
        }

        /**
         * Every row reports id 0.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * An empty list yields no rows at all, not even the header, so the list falls back to its
         * empty view.
         */
        override fun getCount(): Int {
            return if (items.isEmpty()) {
                0
            } else {
                items.size + 1
            }
        }

        /**
         * Copies the entries into the adapter's own list, so later changes to the passed list do
         * not show until setData is called again.
         */
        fun setData(data: List<EmployeeCommissionReportEntity>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }
    }


    /**
     * Holds no views; it only tags header views so that recycled views can be told apart.
     */
    class HeaderViewHolder(itemView: View)

    /**
     * Each text view is looked up once when the holder is built, so rebinding a recycled row skips
     * the lookups.
     */
    class ContentViewHolder(val itemView: View) {

        val nameView = itemView.findViewById<TextView>(R.id.tv_commission_report_employee_name)

        val accountView = itemView.findViewById<TextView>(R.id.tv_commission_report_employee_account)

        val commissionNameView = itemView.findViewById<TextView>(R.id.tv_commission_report_commission_name)

        val orderCountView = itemView.findViewById<TextView>(R.id.tv_commission_report_order_count)

        val saleAmountView = itemView.findViewById<TextView>(R.id.tv_commission_report_sale_amount)

        val commissionAmountView = itemView.findViewById<TextView>(R.id.tv_commission_report_commission_amount)
    }

}
