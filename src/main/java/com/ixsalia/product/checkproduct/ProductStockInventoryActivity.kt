/*
 * Runs an Android stock inventory check screen that lists product SKUs in pages, lets the user
 * switch between verifiable and not-verifiable items, search by typed or scanned code, check
 * single items in a dialog and submit the result. The activity is the view side of a
 * StockInventoryPresenter: clicks and key presses are forwarded to the presenter, which calls back
 * through the StockInventoryView methods to fill the adapter, set the header count, show loading
 * states and remove or redraw rows. The presenter is created in onCreate only after initView and
 * initAdapter have registered listeners that dereference it with !!, so those listeners must not
 * fire before onCreate ends. The verifiable flag is the shared state passed to every count query
 * and list reload.
 */
package com.ixsalia.product.checkproduct

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixsalia.barcode.BarcodeScannerActivity
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.entity.ProductSku
import com.ixsalia.viewutil.setOnClick
import com.ixsalia.pos.AmountFormatter
import com.ixsalia.product.checkproduct.adapter.ProductStockInventoryListAdapter
import com.ixsalia.product.checkproduct.view.StockInventoryView
import com.ixsalia.product.LoadingWaitDialog
import com.ixsalia.product.checkproduct.stockinventory.StockInventoryPresenter
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.edittext.ScanClearEditText
import com.ixsalia.ui.togglebuttonlayout.ToggleButtonLayout
import com.ixsalia.rhodolite.R
import com.ixsalia.util.EditTextHelper
import com.ixsalia.util.ToastUtil

import io.reactivex.Observable
import io.reactivex.observables.ConnectableObservable

class ProductStockInventoryActivity : ActivityRoot(), StockInventoryView {

    private var mPresenter: StockInventoryPresenter? = null

    private lateinit var mAdapter: ProductStockInventoryListAdapter
    private var mdDialog: ProductCheckDialog? = null
    private var headViewTotal: View? = null
    /**
     * Selected tab state, true for verifiable items; it is sent with each count query and page
     * load and picks which header text setCountTotalProductNum shows.
     */
    private var verifiable = true
    private var totalNum: Int = 0//每种商品总数
    private lateinit var mContext: Context
    private var dataLoadingView: LoadingWaitDialog? = null
    private var titleRightButton: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentViewSetCustomTitle(R.layout.activity_product_stock_check)
        setTitleTextView(R.string.pos_product_stock_check)
        // Submit goes to the presenter only when the online-mode network check passes; otherwise
        // only a toast is shown.
        titleRightButton = setTitleTextViewRight(R.string.pos_title_submit) { view: View ->
            TrackViewHelper.trackViewOnClick(view)
            if (!onlineModeNetWorkOk()) {
                ToastUtil.show(com.ixsalia.db.R.string.please_check_network)
            } else {
                mPresenter!!.submit()
            }
        }
        initView()
        initAdapter()
        mPresenter = StockInventoryPresenter(this@ProductStockInventoryActivity,
                this@ProductStockInventoryActivity)
        initData()
    }

    private fun initView() {
        // Only a newly selected toggle acts; each branch sets the flag first so the count query
        // and the fresh first-page load both use the new filter.
        findViewById<ToggleButtonLayout>(R.id.toggleButtonLayoutText).setOnToggleSelectedListener { toggleButton, isSelected ->
            if (isSelected)
                when (toggleButton.id) {
                    R.id.toggle_verifiable -> {
                        verifiable = true
                        mPresenter!!.queryTotalCount(verifiable)
                        mPresenter!!.loadData(true, verifiable)
                    }
                    R.id.toggle_not_verifiable -> {
                        verifiable = false
                        mPresenter!!.queryTotalCount(verifiable)
                        mPresenter!!.loadData(true, verifiable)
                    }
                }
        }
        findViewById<TextView>(R.id.tv_create_stock_inventory_order).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            mPresenter!!.createInventoryOrder()
        }
        findViewById<ImageView>(R.id.iv_product_check_search).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // The query text is trimmed, so input of only spaces counts as empty; the network
            // check runs before the emptiness check.
            val content = findViewById<ScanClearEditText>(R.id.et_query).text.toString().trim()
            if (onlineModeNetWorkOk()) {
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.show(R.string.pos_check_product_input_nothing)
                } else {
                    mPresenter!!.search(content, true)
                }
            } else {
                ToastUtil.show(com.ixsalia.db.R.string.please_check_network)
            }
        }
        // Retrying re-runs initData, which hides this refresh bar again once the network check
        // passes.
        findViewById<LinearLayout>(R.id.ll_refresh).setOnClick { this@ProductStockInventoryActivity.initData() }
        // Without camera scan support the scan button is hidden; when present, the scan result
        // comes back through onWindowFocusChanged rather than an activity result.
        if (AmountFormatter.isCameraScanSupported()) {
            findViewById<ImageView>(R.id.iv_scanner_product).setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                val barcodeScanner = Intent(this@ProductStockInventoryActivity, BarcodeScannerActivity::class.java)
                // Starts the scanner with the ScanBarcodeType extra set to 2.
                barcodeScanner.putExtra("ScanBarcodeType", 2)
                startActivity(barcodeScanner)
            }
        } else {
            findViewById<ImageView>(R.id.iv_scanner_product).visibility = View.GONE
        }
        EditTextHelper.setup(findViewById<ScanClearEditText>(R.id.et_query))
        findViewById<ScanClearEditText>(R.id.et_query).requestFocus()
        // Returns false so the edit text still receives and handles the touch after the window is
        // bound.
        findViewById<ScanClearEditText>(R.id.et_query).setOnTouchListener { v, event ->
            EditTextHelper.bindWindow(this@ProductStockInventoryActivity.window, findViewById<ScanClearEditText>(R.id.et_query))
            false
        }
    }

    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.lv_right_stock_product).layoutManager = LinearLayoutManager(this)
        val stringArray = mContext.resources.getStringArray(R.array.check_product_reason)
        mAdapter = ProductStockInventoryListAdapter()
        // Both headers are inflated against the list's parent without attaching, so only the
        // adapter places them; the total-count header is added first and sits above the other one.
        val headView = layoutInflater.inflate(R.layout.item_product_stock_inventory_head, findViewById<RecyclerView>(R.id.lv_right_stock_product).parent as ViewGroup, false)
        headViewTotal = layoutInflater.inflate(R.layout.item_stock_head_total_num, findViewById<RecyclerView>(R.id.lv_right_stock_product).parent as ViewGroup, false)

        mAdapter.bindToRecyclerView(findViewById<RecyclerView>(R.id.lv_right_stock_product))
        mAdapter.addHeaderView(headViewTotal)
        mAdapter.addHeaderView(headView)
        mAdapter.setEmptyView(R.layout.pos_stock_manage_nodata)
        mAdapter.setStringArray(stringArray)
        // Rows tapped by the user open the dialog with their own position and isMultiThread false.
        mAdapter.setOnItemClickListener { _, _, position -> showStockInventoryDialog(mAdapter.getItem(position)as ProductSku, position, false) }
        mAdapter.setAutoLoadMoreSize(50)
        // The false argument asks for the next page with the current filter instead of a reload.
        mAdapter.setOnLoadMoreListener({
            //加载下一页数据
            mPresenter?.loadData(false, verifiable)
        }, findViewById<RecyclerView>(R.id.lv_right_stock_product))
    }

    /**
     * Loads the inventory order only when online; otherwise the refresh bar is shown so the user
     * can retry.
     */
    private fun initData() {
        if (onlineModeNetWorkOk()) {
            initOrder()
            findViewById<LinearLayout>(R.id.ll_refresh).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_refresh).visibility = View.VISIBLE
            ToastUtil.show(com.ixsalia.db.R.string.please_check_network)
        }
    }

    private fun initOrder() {
        mPresenter!!.loadInventoryOrder()
    }

    /**
     * The dialog is created once and reused, but its service is replaced on every call so the
     * callbacks capture the current item's position and isMultiThread value.
     */
    private fun showStockInventoryDialog(stockInventoryProductEntity: ProductSku, position: Int, isMultiThread: Boolean) {
        if (null == mdDialog) {
            mdDialog = ProductCheckDialog(mContext)
        }
        mdDialog?.showStock(stockInventoryProductEntity)
        mdDialog?.setService(object : ProductCheckDialog.CheckProductService {
            override fun queryCost(productId: Long): Observable<Double> {
                return mPresenter!!.queryCost(productId)
            }

            override fun delete(productEntity: ProductSku): ConnectableObservable<Boolean> {
                return mPresenter!!.delete(productEntity, position, isMultiThread)
            }

            override fun verify(entity: ProductSku?): ConnectableObservable<Boolean> {
                // The item's isEnabled flag picks between the enabled and disabled verify paths;
                // both receive the same position and thread flag.
                return if (entity!!.isEnabled) mPresenter!!.verifyEnabled(entity, position, isMultiThread) else mPresenter!!.verifyDisabled(entity, position, isMultiThread)
            }
        })
    }

    /**
     * Presenter-driven opening, which passes position 0 and isMultiThread true because the item is
     * not one the user tapped in the list.
     */
    override fun showStockInventoryDialog(stockInventoryProductEntity: ProductSku) {
        showStockInventoryDialog(stockInventoryProductEntity, 0, true)
    }

    override fun setCreateInventoryOrderButtonVisibility(visible: Int) {
        findViewById<FrameLayout>(R.id.createStockInventoryOrder).visibility = visible
    }

    override fun emptyQueryText() {
        findViewById<ScanClearEditText>(R.id.et_query).setText("")
    }

    override fun onBackPressed() {
        // The presenter decides whether to call super.onBackPressed, so it can block or delay
        // leaving the screen.
        mPresenter?.handleBackPressed { super.onBackPressed() }
    }

    override fun hideLoadingView() {
        findViewById<FrameLayout>(R.id.first_load).visibility = View.GONE
    }

    override fun showLoadingView() {
        findViewById<FrameLayout>(R.id.first_load).visibility = View.VISIBLE
    }

    override fun setNewData(list: List<ProductSku>) {
        mAdapter.setNewData(list)
    }

    /**
     * Stores the count and writes it into the header, using the verifiable or not-verifiable
     * format string according to the current flag.
     */
    override fun setCountTotalProductNum(number: Int) {
        totalNum = number
        if (verifiable) {
            headViewTotal!!.findViewById<TextView>(R.id.tv_stock_inventory_check_total_num).setText(String.format(getString(R.string.pos_stock_inventory_verifiable_total_num), number))
        } else {
            headViewTotal!!.findViewById<TextView>(R.id.tv_stock_inventory_check_total_num).setText(String.format(getString(R.string.pos_stock_inventory_not_verifiable_total_num), number))
        }
    }

    /**
     * Re-queries the count and reloads from the first page with the current filter.
     */
    override fun refresh() {
        mPresenter!!.queryTotalCount(verifiable)
        mPresenter!!.loadData(true, verifiable)

    }

    override fun showLoadDataFailView() {
        findViewById<LinearLayout>(R.id.ll_load_data_fail).visibility = View.VISIBLE
    }

    override fun addDataAll(list: List<ProductSku>) {
        mAdapter.addData(list)
    }

    override fun loadComplete(complete: Boolean) {
        // A true value ends paging for good; false only finishes the current load so the next
        // scroll can load more.
        if (complete) {
            mAdapter.loadMoreEnd(true)
        } else {
            mAdapter.loadMoreComplete()
        }
    }


    override fun remove(position: Int) {
        // After a row is removed the total is queried again so the header stays in step with the
        // list.
        mAdapter.remove(position)
        mPresenter!!.queryTotalCount(verifiable)
    }

    override fun update(position: Int) {
        // The presenter gives a data index, so headerLayoutCount is added to reach the adapter
        // position past the header area.
        mAdapter.notifyItemChanged(position + mAdapter.headerLayoutCount)
    }

    override fun successSubmit() {
        // After a successful submit the create-order button returns and the list is emptied.
        setCreateInventoryOrderButtonVisibility(View.VISIBLE)
        mAdapter.setNewData(ArrayList())
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Enter keys, and left Ctrl, trigger a search; super is still called so the event keeps
        // its normal handling.
        if (ToastUtil.isEnterKey(event.keyCode) || event.keyCode == KeyEvent.KEYCODE_CTRL_LEFT) {
            handleEnterKeyEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleEnterKeyEvent(event: KeyEvent) {
        // Acting only on key-up makes one press start one search, not one on each of down and up.
        if (event.action == KeyEvent.ACTION_UP) {
            findViewById<ImageView>(R.id.iv_product_check_search).performClick()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // When the window regains focus with the query field focused, a barcode stored by the
        // scanner screen is moved into the field.
        if (AmountFormatter.isCameraScanSupported() && findViewById<ScanClearEditText>(R.id.et_query).isFocused) {
            val barCode = RootApplication.getDbHelper().scannedBarcode;
            if (!TextUtils.isEmpty(barCode)) {
                // The stored barcode is cleared before use so it is applied only once, and
                // selectAll lets the next scan or typing replace it.
                RootApplication.getDbHelper().setScannedBarcode("");
                findViewById<ScanClearEditText>(R.id.et_query).setText(barCode);
                findViewById<ScanClearEditText>(R.id.et_query).selectAll();
            }
        }
    }

    override fun showMsg(resID: Int) {
        ToastUtil.show(resID)
    }

    override fun showDataLoadingView() {
        // The loading dialog is built on first use with the submit loading text and reused
        // afterwards.
        if (dataLoadingView == null) {
            dataLoadingView = LoadingWaitDialog(mContext)
            dataLoadingView!!.setLoadingText(getString(R.string.pos_submit_date_loading))
        }
        dataLoadingView!!.show()
    }

    override fun hideDataLoadingView() {
        // While the activity is finishing, the dialog is left to onDestroy, which dismisses it.
        if (!this@ProductStockInventoryActivity.isFinishing)
            dataLoadingView!!.dismiss()
    }

    override fun onDestroy() {
        // The loading dialog is dismissed before the activity is destroyed, and the presenter is
        // destroyed last.
        dataLoadingView?.dismiss()
        super.onDestroy()
        mPresenter?.destroy();
    }

}
