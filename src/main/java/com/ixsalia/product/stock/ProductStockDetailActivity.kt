/*
 * Shows one product's stock in two tables, the left filled with remote rows and the right with
 * local rows, both requested through the presenter. onCreate must create ContentHolder first,
 * because initLeft and initRight read its views. Each init builds a header row in its row
 * container, binds an empty adapter to its RecyclerView, titles the header columns and then asks
 * for data. The presenter answers through addRemoteData and addLocalData. These write a summary
 * line from the first row and append the rows to the matching adapter. The adapter registers each
 * row's scroll view with that table's header rolling view.
 */
package com.ixsalia.product.stock

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.product.stock.stockdetail.StockDetailContract
import com.ixsalia.product.stock.stockdetail.StockDetailPresenter
import com.ixsalia.rhodolite.R
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.ViewFinder
import com.ixsalia.ui.container.TitleBar
import com.ixsalia.ui.container.ViewContainer
import com.ixsalia.ui.layout.SimultaneousRollingView
import com.ixsalia.util.StringUtil
import com.ixsalia.util.ToastUtil
import java.util.ArrayList

/**
 * Holds one header rolling view and one adapter per table, with index 1 for the remote side and 2
 * for the local side.
 */
@SuppressLint("DefaultLocale")
class ProductStockDetailActivity : ActivityRoot(), StockDetailView {

    private var headRollView1: SimultaneousRollingView? = null
    private var headRollView2: SimultaneousRollingView? = null
    private var productStockDetailAdapter1: ProductStockDetailAdapter? = null
    private var productStockDetailAdapter2: ProductStockDetailAdapter? = null

    /**
     * Built on first use, which is the remote load request at the end of initLeft.
     */
    private val presenter: StockDetailContract by lazy { StockDetailPresenter(this, this) }
    /**
     * Assigned at the start of onCreate; every other method reads views through it.
     */
    internal lateinit var content: ContentHolder

    /**
     * Header column cells of the left table; each cell's tag holds its inner text view, as set up
     * by getTitleOfTime.
     */
    private lateinit var titleOfTime1: Array<View?>
    private lateinit var titleOfTime2: Array<View?>

    internal lateinit var titleBar: TitleBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before ContentHolder.create calls setContentView, since Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        content = ContentHolder.create(this)
        // initLeft and initRight each end by starting a load, so both adapters exist before any
        // data callback can run.
        initTitle()
        initLeft()
        initRight()
    }

    private fun initTitle() {
        titleBar = TitleBar.create(this)
        titleBar.rightTxt.visibility = View.GONE
        // The title is taken from the "productName" extra; the right-hand title text is hidden.
        titleBar.centerTv.text = intent.getStringExtra("productName")
    }

    private fun initLeft() {
        val leftViews = getStockRollingViewAndInitListView(content.recyclerView1, content.rowTop1)
        headRollView1 = leftViews.first
        productStockDetailAdapter1 = leftViews.second
        // The non-null assertions cannot fail here because headRollView1 was assigned on the line
        // above.
        titleOfTime1 = getTitleOfTime(headRollView1!!)
        afterSetData(true, headRollView1!!, titleOfTime1)
        // The productID extra is a string and is converted to a long before the remote lookup.
        presenter.loadRemoteDetails(StringUtil.toLong(intent.getStringExtra("productID")))
    }

    private fun initRight() {
        val rightViews = getStockRollingViewAndInitListView(content.recyclerView2, content.rowTop2)
        headRollView2 = rightViews.first
        productStockDetailAdapter2 = rightViews.second
        titleOfTime2 = getTitleOfTime(headRollView2!!)
        afterSetData(true, headRollView2!!, titleOfTime2)
        // Uses the same product id as the remote load, so both tables describe one product.
        presenter.loadLocalDetails(StringUtil.toLong(intent.getStringExtra("productID")))
    }

    /**
     * Collects the children of the header's R.id.times group and stores each child's R.id.text
     * view in its tag, which afterSetData later casts to TextView.
     */
    private fun getTitleOfTime(headRollView1: SimultaneousRollingView?): Array<View?> {
        val times = headRollView1!!.findViewById<View>(R.id.times) as ViewGroup
        val titleArray = Array<View?>(times.childCount) { index ->
            val v = times.getChildAt(index)
            v.tag = v.findViewById<View>(R.id.text)
            v
        }
        return titleArray
    }

    /**
     * 对数据的页面表现形式 进行的 默认设置
     * @param isRe 仅当为真时才进行操作
     */
    fun afterSetData(isRe: Boolean, headRollView: SimultaneousRollingView, titleOfTime: Array<View?>) {
        // When isRe is false nothing changes.
        if (isRe) {
            // Scrolls the header back to its first column before the titles are rewritten.
            headRollView.smoothScrollTo(0, 0)
            // The order of these four titles must match the adapter's key order nDateTime,
            // sStockQty, sStockPrice, nStatus, so each header lines up with its column.
            val title = listOf(getString(R.string.o_createTimeTxt),
                    getString(R.string.pos_product_dialog_stock),
                    getString(R.string.assemble_cost_price),
                    getString(R.string.pos_member_status_title))
            // Example: with six cells, cells 0 to 3 get titles and cells 4 and 5 are hidden; with
            // three cells, only the first three titles are used.
            titleOfTime.forEachIndexed { columnPosition, view ->
                if (columnPosition < title.size) {
                    view?.visibility = View.VISIBLE
                    (view?.tag as TextView).text = title[columnPosition]
                } else {
                    view?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The header is inflated from the same item layout as the list rows, so its columns line up
     * with the row columns; the first cell shows the serial-number label.
     */
    private fun getStockRollingViewAndInitListView(rvStockDetail: RecyclerView, vg: ViewGroup): Pair<SimultaneousRollingView, ProductStockDetailAdapter> {
        // The listener reads this variable when a touch arrives, so it forwards to the rolling
        // view assigned below.
        var rolling: SimultaneousRollingView? = null
        // touches on the header and on the list are handed to the header's rolling view
        val touchListener = View.OnTouchListener { _, event ->
            rolling?.onTouchEvent(event)
            // Returning false leaves the touched view to handle the event as usual.
            false
        }
        vg.visibility = View.VISIBLE
        val view = View.inflate(this, R.layout.product_stock_detail_item, null)
        // Only the header shows the top divider line.
        view.findViewById<View>(R.id.line_top).visibility = View.VISIBLE
        val tv = view?.findViewById<View>(R.id.stock_item_1)?.findViewById<TextView>(R.id.text)
        tv?.text = getString(R.string.pos_serial_number)
        // Being clickable makes the header consume ACTION_DOWN, so it keeps receiving the move
        // events that are forwarded to the rolling view.
        view.isClickable = true
        view.findViewById<View>(R.id.product_stock_item_1).setBackgroundResource(com.ixsalia.db.R.color.retail_title_bg_color)
        view.setOnTouchListener(touchListener)
        vg.addView(view)
        rolling = view.findViewById<View>(R.id.simultaneousRollingView) as SimultaneousRollingView
        // Starts with an empty list; rows arrive later through addData.
        val adapter = ProductStockDetailAdapter(this, ArrayList(), R.layout.product_stock_detail_item, rolling)
        adapter.setEnableLoadMore(false)
        rvStockDetail.layoutManager = LinearLayoutManager(this)
        rvStockDetail.adapter = adapter
        // Drags on the list are also forwarded, so rows and header are handled by one rolling
        // view.
        rvStockDetail.setOnTouchListener(touchListener)
        return Pair(rolling, adapter)
    }

    /**
     * 固定表头的部分
     */
    private fun setBusinessFilter(customFilter: ViewGroup) {
        // Appends a fresh item-layout row to the given group.
        val view = View.inflate(this, R.layout.product_stock_detail_item, null)
        customFilter.addView(view)
    }

    /**
     * The summary text uses only the first map; every map is then appended to the left adapter.
     */
    override fun addRemoteData(map: java.util.ArrayList<Map<String, String>>) {
        val serverStr: TextView = content.tvItem1
        setProductInfo(map, serverStr, getString(R.string.the_server))
        productStockDetailAdapter1?.addData(map)
    }

    override fun addLocalData(map: java.util.ArrayList<Map<String, String>>) {
        //展示当前的库存名称及数据
        val serverStr: TextView = content.tvItem2
        setProductInfo(map, serverStr, getString(R.string.the_local))
        productStockDetailAdapter2?.addData(map)
    }

    /**
     * A null or empty list leaves the text as it was. The summary reads pStockQty and pStockPrice,
     * which differ from the s-prefixed keys used for the rows, giving the form "title : label:qty
     * , label:price ".
     */
    private fun setProductInfo(map: java.util.ArrayList<Map<String, String>>?, tvItem: TextView, titleSource: String) {
        if (map != null && map.isNotEmpty()) {
            val detail: Map<String, String> = map[0]
            tvItem.text = String.format("%s : %s:%s , %s:%s ",
                    titleSource,
                    getString(R.string.goods_list_inventory),
                    ToastUtil.formatNumber(detail["pStockQty"], false, true),
                    getString(R.string.table_cost_price),
                    ToastUtil.formatNumber(detail["pStockPrice"], true, true))
        }
    }

    /**
     * Looks up all six views once, when it is constructed.
     */
    class ContentHolder(id: Int, private var rootView: View) : ViewContainer<ViewGroup>(id) {
        val recyclerView1: RecyclerView = ViewFinder.find(rootView, R.id.rv_stock_detail_1) as RecyclerView
        val recyclerView2: RecyclerView = ViewFinder.find(rootView, R.id.rv_stock_detail_2) as RecyclerView

        val tvItem1: TextView = ViewFinder.find(rootView, R.id.tv_stock_item1) as TextView
        val tvItem2: TextView = ViewFinder.find(rootView, R.id.tv_stock_item2) as TextView

        val rowTop1: ViewGroup = ViewFinder.find(rootView, R.id.row_top_1) as ViewGroup
        val rowTop2: ViewGroup = ViewFinder.find(rootView, R.id.row_top_2) as ViewGroup

        companion object {
            @LayoutRes
            private var layoutId: Int = R.layout.product_stock_detail

            @LayoutRes
            fun getLayoutId() = layoutId

            /**
             * Inflates without a parent, installs the view as the activity content, and wraps it
             * with the platform content id.
             */
            fun create(activity: Activity): ContentHolder {
                val rootView = LayoutInflater.from(activity).inflate(getLayoutId(), null)
                activity.setContentView(rootView)
                return ContentHolder(android.R.id.content, rootView).also { it.setView(rootView) }
            }
        }
    }
}
