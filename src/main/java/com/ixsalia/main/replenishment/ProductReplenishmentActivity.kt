package com.ixsalia.main.replenishment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.ixsalia.auth.PermissionChecker
import com.ixsalia.basic.LQKVersion
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.entity.ProductTypeEntity
import com.ixsalia.db.promotion.entity.PromotionEntity
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.main.ProductMultiItem
import com.ixsalia.main.ProductSearchAdapter
import com.ixsalia.main.ProductSearchDialog
import com.ixsalia.main.SettlementDialogEntity
import com.ixsalia.main.adapter.ProductReplenishmentAdapter
import com.ixsalia.main.adapter.ProductReplenishmentSelectAdapter
import com.ixsalia.main.ProductTypeAdapter
import com.ixsalia.product.ProductEditActivity
import com.ixsalia.product.clothessize.RemarkDialog
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.ImageCheckBox
import com.ixsalia.ui.ViewFinder as ViewUtils
import com.ixsalia.ui.container.ViewContainer
import com.ixsalia.ui.dialog.ConfirmDialog
import com.ixsalia.ui.edittext.ScanClearEditText
import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView
import com.ixsalia.ui.recycleview.pagerecyclerview.PageRecyclerView
import com.ixsalia.util.EditTextHelper
import com.ixsalia.util.ToastUtil

import java.util.ArrayList
import java.util.HashSet

/**
 * 收货
 */
class ProductReplenishmentActivity : ActivityRoot(), ReplenishmentView, View.OnClickListener {
    private val TAG = ProductReplenishmentActivity::class.java.simpleName

    private val PRODUCT_PAGE_SIZE = 9

    private lateinit var mLeftProductAdapter: ProductReplenishmentSelectAdapter
    private val REQUEST_CODE_CREATE = 101//创建商品
    private lateinit var posProductAdapter: ProductReplenishmentAdapter
    private lateinit var productTypeAdapter: ProductTypeAdapter

    private lateinit var content: ContentHolder

    private lateinit var mPresenter: ProductSearchPresenter
    private val data: ArrayList<ProductMultiItem> = ArrayList()

    private var selectedProductTypeEntitys //当前选中商品类别
            : ProductTypeEntity? = null
    private var searchProductDialog: ProductSearchDialog? = null
    private var nPage = 0
    private var sBarcode: String? = null//搜索框内容
    private var productLongClickPosition = 0//当前长点击的商品位置
    private var hasProductCreatePermission = false
    private var mPosRetailResultListBaseAdapter: ProductSearchAdapter? = null
    private var quitDialog: ConfirmDialog? = null
    private var topViewShowing = false

    private var isProductSelecting = false//是否正在搜索商品

    private val mList = ArrayList<PosActivityProductEntity>() // 左边商品列表数据
    private var mTempProduct: ProductEntity? = null
    private var mRemarkDialog: RemarkDialog? = null
    private var mRemark: String? = null
    private var oldSelect = 0
    private var newSelect = 0

    private val productSet = HashSet<Long>()

    private val replenishmentDialog by lazy { ProductReplenishmentDialog(this@ProductReplenishmentActivity, com.ixsalia.db.R.style.pos_product_dialog) }

    private var mIsPrint = true//是否进行单据打印

    //确认采购的确认弹出框
    private val productReplenishmentConfirmDialog by lazy {
        ProductReplenishmentConfirmDialog(
            this@ProductReplenishmentActivity,
            mList,
            object : ProductReplenishmentConfirmDialog.OnSettleListener {
                override fun onSettleSuccess(posActivityPayDataEntity: PosActivitySettementEntity, printed: Boolean) {
                    mList.clear()
                    // 清空后的列表回到打开界面时的状态：没有选中的行
                    oldSelect = -1
                    newSelect = -1
                    mLeftProductAdapter.setSelectedPosition(-1)
                    mLeftProductAdapter.notifyDataSetChanged()
                    productSet.clear()
                    mRemark = ""
                    setRemark("")
                    initSelectedProductTypeProduct()
                    setAmountText()
                    ToastUtil.showToast(R.string.pos_takeaway_settle_success)
                }
            })
    }

    override fun clearView() {
    }

    override fun addProductData(productEntities: List<ProductMultiItem>, begin: Int, replace: Boolean, reduce: Boolean) {
        if (replace) {
            posProductAdapter.replaceRange(productEntities as ArrayList<ProductMultiItem>, begin, PRODUCT_PAGE_SIZE * 5)
        } else {
            posProductAdapter.appendData(productEntities as ArrayList<ProductMultiItem>, reduce)
        }
    }

    override fun setNewProductData(productEntities: List<ProductMultiItem>) {
        posProductAdapter.resetData(productEntities as ArrayList<ProductMultiItem>, true)
    }

    override fun showMsg(msg: String?) {
        ToastUtil.showMessage(msg)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if ((ToastUtil.isConfirmKey(event.keyCode) || event.keyCode == KeyEvent.KEYCODE_CTRL_LEFT) && event.action == KeyEvent.ACTION_UP) {
            val barcode = content.searchInput().text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(barcode)) {
                ToastUtil.showToast(com.ixsalia.db.R.string.pos_main_enter_barcode_firstly)
            } else {
                scanBarcode(barcode)
            }
            content.searchInput().selectAll()
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CREATE && resultCode == RESULT_OK) {
            //刷新数据
            initSelectedProductTypeProduct()
        }
    }

    fun close(v: View) {
        toggleTopView(false)
    }

    override fun onClick(view: View?) {
        TrackViewHelper.trackViewOnClick(view)
        if (view != null) {
            when (view.id) {
                R.id.product_delete_button -> {//删除按钮点击事件
                    deleteSelect()
                }
                R.id.rlSettle -> {//确认订货
                    confirmOrEnd()
                }
            }
        }
    }

    override fun beforeCloseActivity(): Boolean {
        if (mList.isNotEmpty()) {
            promptBeforeQuit()
        } else {
            finish()
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = ContentHolder.create(this)

        mPresenter = ProductSearchPresenter(this, this)
        initPermissions()
        initAdapter()
        initView()
        //设置适配器
        setAdapter()
        showProductType()
    }

    private fun initSelectedProductTypeProduct() {
        if (selectedProductTypeEntitys != null) {
            content.pageView().setTotalItemCount(mPresenter.countProducts(selectedProductTypeEntitys!!.ID) + 1, PRODUCT_PAGE_SIZE)
            mPresenter.queryProductByType3(selectedProductTypeEntitys!!, true, 0, PRODUCT_PAGE_SIZE * 5 - 1, false, false)
            content.productBodyNoType().visibility = View.GONE
            content.pageView().visibility = View.VISIBLE
        } else {
            content.pageView().visibility = View.INVISIBLE
            content.productBodyNoType().visibility = View.VISIBLE
            posProductAdapter.resetData(ArrayList<ProductMultiItem>(), false)
        }
    }

    /**
     * 初始化界面控件
     */
    private fun initView() {
        content.printCheckBox().isChecked = mIsPrint
        content.printCheckBox().setOnCheckedListener { _: ImageCheckBox, isChecked ->
            mIsPrint = isChecked
            val prefs = RootApplication.getIxsaliaPreferenceManager()
            prefs.setReplenishmentPrint(mIsPrint)
        }
        content.deleteButton().setOnClickListener(this)
        content.settleButton().isSelected = true
        //为选择商品弹出框添加具体的view
        replenishmentDialog.setContentView(View.inflate(this, R.layout.pos_replenishment_select, null))
        replenishmentDialog.setWindowLayout()
        // itemPosRange: 左边要移出和添加位置的范围
        // productsBuys: 右边传递过来的数据(第一个是默认数据，后面是赠送和加价购数据)
        // productID: 商品ID
        replenishmentDialog.setSelectProductListener { itemPosRange: Pair<Int, Int>,
                                                      productsBuys: ArrayList<PosActivityProductEntity>,
                                                      productID: Long ->
            removeAndAddProduct(itemPosRange, productsBuys)
            //删除可能存在的商品id重复记录
            if (productsBuys.isEmpty() && productSet.contains(productID)) {
                productSet.remove(productID)
            }
            setAmountText()
        }
        content.settleButton().setOnClickListener { v: View? ->
            TrackViewHelper.trackViewOnClick(v)
            if (mList.isNotEmpty()) {
                val posActivitySettlementEntity = newPosActivitySettlementEntity()
                if (posActivitySettlementEntity != null) {
                    //直接弹出确认收货提示框
                    productReplenishmentConfirmDialog.resetView()
                    productReplenishmentConfirmDialog.showSettlement(posActivitySettlementEntity)
                }
            } else {
                ToastUtil.showToast(R.string.pos_select_item)
            }
        }
        content.searchProductButton().setOnClickListener { v: View? ->
            TrackViewHelper.trackViewOnClick(v)
            showSearchProductDialog()
        }
        EditTextHelper.setupEditText(content.searchInput())
        setScanInputTextChangedListener(content.searchInput())
        setAmountText()
        content.remarkButton().setOnClickListener { v: View? ->
            TrackViewHelper.trackViewOnClick(v)
            showRemarkDialog()
        }
    }

    private fun newPosActivitySettlementEntity(): SettlementDialogEntity? {
        val pair = mPresenter.sumAmountAndVolume(mList)
        val builder = SettlementDialogEntity.Builder()
        builder.setVipId(0L)
        builder.setOrderNo("0")
        builder.setRemark(mRemark)
        builder.setPrint(content.printCheckBox().isChecked)
        builder.setTotalAmount(pair.first.toDouble())
        builder.setDiscountAmount(0.0)
        builder.setReceivableAmount(pair.first.toDouble())
        builder.setPaidAmount(pair.first.toDouble())
        builder.setPointDeduction(0.0)
        builder.setChangeAmount(0.0)
        builder.setServiceAmount(0.0)
        builder.setCouponAmount(0.0)
        builder.setPromotion(null as PromotionEntity?)
        builder.setQuantity(pair.second.toDouble())
        builder.setTaxAmount(0.0)
        builder.setDiscountRate(1.0)
        return builder.build()
    }

    /**
     * 确认采购
     */
    private fun confirmOrEnd() {
    }

    /**
     * 删除选中item选项
     */
    private fun deleteSelect() {
        Log.e(TAG, "删除前选中的是" + newSelect + "共" + mList.size)
        if (newSelect >= 0 && mList.size != 0) {
            val curProductParentID = mLeftProductAdapter.data[newSelect]!!.productParentID
            //表示当前有数据可以删除
            //这里判断删除之前，上下两个不相等之前，在set里面移除这个productID
            var nextProductID: Long = 0
            if (mLeftProductAdapter.data.size - 1 > newSelect) {
                if (mLeftProductAdapter.data[newSelect]!!.isProductHeader()) {
                    mLeftProductAdapter.data[newSelect + 1]!!.setProductHeader(true)
                    nextProductID = mLeftProductAdapter.data[newSelect + 1]!!.productParentID
                }
            }
            //如果要删除的是最后一个，则直接判断
            if (mLeftProductAdapter.data.size - 1 == newSelect) {
                if (mLeftProductAdapter.data[newSelect]!!.isProductHeader()) {
                    productSet.remove(curProductParentID)
                }
            } else if (mLeftProductAdapter.data.size - 1 > newSelect) {
                //这种情况是要删除的不是最后一个，那么需要判断上下两个对应的产品是不是相同
                if (mLeftProductAdapter.data[newSelect]!!.isProductHeader()
                    && curProductParentID != nextProductID
                ) {
                    productSet.remove(curProductParentID)
                }
            }
            if (!mLeftProductAdapter.data[newSelect]!!.isProductHeader()
                && mLeftProductAdapter.data.count { it!!.productParentID == curProductParentID } <= 1
            ) {
                productSet.remove(curProductParentID)
            }
            mLeftProductAdapter.remove(newSelect)
            newSelect = if (newSelect != 0) newSelect - 1 else 0
            oldSelect = newSelect
            mLeftProductAdapter.setSelectedPosition(oldSelect)
            mLeftProductAdapter.notifyItemChanged(newSelect)
            setAmountText()
            Log.e(TAG, "删除后选中的是" + newSelect + "共" + mList.size)
        }
    }

    private fun getProductInfoByBarcode(): ArrayList<ProductEntity>? {
        val productInfos = mPresenter.searchProductsByBarcode(sBarcode!!, nPage)
        nPage++
        return productInfos
    }

    private fun getProductNameAndBarcode(productName: String, barcode: String): String {
        return if (TextUtils.isEmpty(barcode)) {
            productName
        } else {
            "$productName/$barcode"
        }
    }

    /** 初始化适配器  */
    private fun initAdapter() {
        val layoutManager = GridLayoutManager(this, 3, GridLayoutManager.HORIZONTAL, false)
        content.productRecyclerView().layoutManager = layoutManager
        content.productRecyclerView().setupPaging()
        posProductAdapter = ProductReplenishmentAdapter(data)
        posProductAdapter.setColumns(3, 3)
        posProductAdapter.setEnableLoadMore(false)
        posProductAdapter.bindToRecyclerView(content.productRecyclerView())
        posProductAdapter.setOnItemClickListener { _, _, position ->
            val productMultiItem = posProductAdapter.getItem(position)
            if (productMultiItem != null) {
                when (productMultiItem.itemType) {
                    0 -> {
                        //点击增加一个商品
                        if (0L != productMultiItem.product.getID()) {
                            if (productSet.contains(productMultiItem.product.productParentID)) {
                                ToastUtil.showToast(R.string.pos_stock_manage_already_select)
                            } else {
                                mTempProduct = productMultiItem.product
                                replenishmentDialog.clearSelection()
                                replenishmentDialog.showForProduct(
                                        mTempProduct!!.productParentID,
                                        getProductNameAndBarcode(
                                                mTempProduct!!.productName,
                                                mTempProduct!!.barcode)
                                )
                            }
                        }
                    }
                    2 -> {
                        //点击新建一个商品
                        createProduct()
                    }
                }
            }
        }
        posProductAdapter.setOnItemLongClickListener { _, _, position ->
            productLongClickPosition = position
            val productMultiItem = posProductAdapter.getItem(position)
            if (position != 0 && productMultiItem != null && productMultiItem.product.getID() != 0L) {
                // 长按商品暂无操作
            }
            true
        }
        content.pageView().setOnPageChangeListener(object : LqkPageView.OnPageChangeListener {})
        val listener: ProductTypeAdapter.OnTypeListener =
            object : ProductTypeAdapter.OnTypeListener {
                override fun onTypeSelected(productType: ProductTypeEntity?) {
                    //选中一个商品类别
                    selectedProductTypeEntitys = productType
                    initSelectedProductTypeProduct()
                }

                override fun onTypeChanged(productType: ProductTypeEntity?) {
                    //刷新一个商品类别
                    initSelectedProductTypeProduct()
                }

                override fun onTypesLoaded(list: ArrayList<ProductTypeEntity>?) {
                }
            }
        productTypeAdapter = ProductTypeAdapter(this, content.productTypeNoDataAdd(), listener)
        content.productTypeBody().addView(productTypeAdapter.getView())
    }

    //创建一件商品
    private fun createProduct() {
        if (!LQKConfiguration.getInstance().canOperateProduct()) {
            ToastUtil.showToast(R.string.pos_under_the_designated_recipe_no_right_to_operate)
            return
        }
        if (!hasProductCreatePermission) {//判断员工是否有新建商品的权限
            ToastUtil.showToast(com.ixsalia.vip.R.string.tv_Insufficient_employee_rights)
            return
        }
        //获取默认属性值，这里只需要传productType
        val productDialogEntity = mPresenter.buildDialogEntity(
                selectedProductTypeEntitys!!.ID.toString() + "")
        val isClothesPro = LQKVersion.getVersionType() == LQKVersion.TYPE_CLOTHES
        val intent = Intent(
                this,
                if (isClothesPro) ClothesProductEditActivity::class.java else ProductEditActivity::class.java
        )
        intent.putExtra("sProductAttributes", productDialogEntity)
        intent.putExtra("isCreate", true)
        startActivityForResult(intent, REQUEST_CODE_CREATE)
    }

    /**
     * 刷新金额
     */
    private fun setAmountText() {
        val pair = mPresenter.sumAmountAndVolume(mList)
        content.amountText().text = ToastUtil.formatAmount(pair.first)
    }

    /**
     * 初始化权限控制
     */
    private fun initPermissions() {
        val mPermission = PermissionChecker(this)
        val permissions = mPermission.getPermissionFlags()
        mPermission.close()
        hasProductCreatePermission = permissions[9]
    }

    private fun showProductType() {
        if (productTypeAdapter.needReload() || productTypeAdapter.isFirstShow()) {
            productTypeAdapter.setEditMode(false)
            productTypeAdapter.loadTypes()
        }
    }

    private fun promptBeforeQuit() {
        quitDialog = ConfirmDialog(this, object : ConfirmDialog.ConfirmCallback {
            override fun onConfirm() {
                finish()
            }

            override fun onCancel() {}

            override fun onNeutral() {}
        })
        quitDialog!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ESCAPE && quitDialog != null) {
                    quitDialog!!.cancelButton.performClick()
                }
                if (ToastUtil.isConfirmKey(keyCode)) {
                    if (quitDialog != null) {
                        quitDialog!!.confirmButton.performClick()
                    }
                }
            }
            false
        }
        quitDialog!!.setTitleText(getString(com.ixsalia.db.R.string.lqj_exit_all))
        quitDialog!!.setMessage(getString(R.string.clear_all_selected_items))
        quitDialog!!.cancelButton.text = getString(R.string.pos_product_warning_exit_dialog_left)
        quitDialog!!.confirmButton.text = getString(R.string.pos_product_warning_exit_dialog_right)
        quitDialog!!.show()
    }

    private fun setScanInputTextChangedListener(etProductInput: ScanClearEditText) {
        etProductInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                val keyword = s.toString().trim { it <= ' ' }
                isProductSelecting = keyword.isNotEmpty()
                if (keyword.isEmpty()) {
                    toggleTopView(false)
                }
                updateConfirm()
            }
        })
    }

    private fun setRemark(remark: String) {
        if (TextUtils.isEmpty(remark)) {
            content.remarkText().setText(R.string.remark)
            content.remarkText().setTextColor(resources.getColor(com.ixsalia.db.R.color.setting_text_color1))
        } else {
            content.remarkText().setText(R.string.remarked)
            content.remarkText().setTextColor(resources.getColor(com.ixsalia.db.R.color.red_color_10500))
        }
    }

    private fun showRemarkDialog() {
        if (mRemarkDialog == null) {
            mRemarkDialog = RemarkDialog(this)
        }
        mRemarkDialog!!.setCallback { remark ->
            mRemark = remark
            setRemark(remark)
            val prefs = RootApplication.getIxsaliaPreferenceManager()
            prefs.setReplenishmentRemark(remark)
        }
        mRemarkDialog!!.showRemark(mRemark)
    }

    private var oclPosSelectListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        TrackViewHelper.trackViewOnClick(parent, view, position)
        mTempProduct = mPosRetailResultListBaseAdapter!!.getItem(position)
        if (mTempProduct != null) {
            replenishmentDialog.clearSelection()
            replenishmentDialog.showForProduct(
                    mTempProduct!!.productParentID,
                    getProductNameAndBarcode(
                            mTempProduct!!.productName,
                            mTempProduct!!.barcode),
                    mTempProduct!!.clothesSizeInfo.color.id
            )
        }
        toggleTopView(false)
    }

    /**
     * @param bShow true 显示搜索结果，否则隐藏搜索结果
     */
    private fun toggleTopView(bShow: Boolean) {
        val windowMgr = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = Point()
        windowMgr.defaultDisplay.getSize(p)
        if (bShow) {
            content.searchResultView().visibility = View.VISIBLE
            val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
            alphaAnimation.duration = 300
            val animation = TranslateAnimation(0F, 0F, -p.y.toFloat(), 0F)
            animation.duration = 300
            val animationSet = AnimationSet(false)
            animationSet.addAnimation(animation)
            animationSet.addAnimation(alphaAnimation)
            content.searchResultView().startAnimation(animationSet)
        } else {
            isProductSelecting = false
            updateConfirm()

            if (content.searchResultView().visibility == View.VISIBLE) {
                val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
                alphaAnimation.duration = 300
                val animation = TranslateAnimation(0F, 0F, 0F, -p.y.toFloat())
                animation.duration = 300
                val animationSet = AnimationSet(false)
                animationSet.addAnimation(animation)
                animationSet.addAnimation(alphaAnimation)
                content.searchResultView().startAnimation(animationSet)
                content.searchResultView().visibility = View.GONE
            }
        }
    }

    //商品搜索
    private fun scanBarcode(sInput: String) {
        nPage = 0
        sBarcode = sInput
        val list = mPresenter.searchProductsByBarcode(sBarcode!!, nPage)
        nPage++
        val length = list!!.size
        if (length == 0 || length == 1) {
            if (topViewShowing) {
                toggleTopView(false)///隐藏 顶层卡片
            }
        }
        if (length != 0) {
            isProductSelecting = true
            mPosRetailResultListBaseAdapter = ProductSearchAdapter(this, list)
            content.searchedProductList().adapter = mPosRetailResultListBaseAdapter
            content.searchedProductList().onItemClickListener = oclPosSelectListener
            content.searchedProductList().setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    if (view.lastVisiblePosition == view.count - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        val list = getProductInfoByBarcode()
                        if (list != null && list.isNotEmpty()) {
                            ToastUtil.showToast(com.ixsalia.db.R.string.loading)
                            mPosRetailResultListBaseAdapter!!.addProducts(list)
                        }
                    }
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                }
            })
            content.newProductButton().visibility = View.GONE
            content.titleText().setText(com.ixsalia.db.R.string.pos_search_results)
            toggleTopView(true)///显示 顶层卡片
        } else {//没有搜索到商品
            ToastUtil.showToast(com.ixsalia.db.R.string.pos_main_no_this_product)
            isProductSelecting = false
            content.searchInput().setText("")
            content.newProductButton().visibility = View.VISIBLE
            content.titleText().setText(com.ixsalia.db.R.string.pos_search_results)
            updateConfirm()
        }
    }

    private fun updateConfirm() {
        if (isProductSelecting) {
            content.settleButton().isActivated = true
            content.confirmText().setText(R.string.pos_confirm_replenishment)
        } else {
            if (mList.size == 0) {
                content.settleButton().isActivated = false
                content.confirmText().setText(R.string.pos_confirm_replenishment)
            } else {
                content.settleButton().isActivated = true
                content.confirmText().setText(R.string.pos_confirm_replenishment)
            }
        }
    }

    private fun showSearchProductDialog() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        if (searchProductDialog == null) {
            searchProductDialog =
                ProductSearchDialog(this)
            searchProductDialog!!.setOnProductSelectedListener { productEntity ->
                mTempProduct = productEntity
                replenishmentDialog.clearSelection()
                replenishmentDialog.showForProduct(
                        productEntity.productParentID,
                        getProductNameAndBarcode(productEntity.productName, productEntity.barcode),
                        productEntity.clothesSizeInfo.color.id
                )
            }
            searchProductDialog!!.setOnDismissListener {
                searchProductDialog!!.reset()
            }
        }
        searchProductDialog!!.show()
    }

    private fun setAdapter() {
        val inflater = this.layoutInflater
        val layout =
            inflater.inflate(R.layout.pos_stock_manage_nodata, content.selectedProductList().parent as ViewGroup, false)
        val tv = layout.findViewById<View>(com.ixsalia.meituan.R.id.tv_no_data) as TextView
        tv.setText(R.string.pos_stock_manage_check_product_hint)
        mLeftProductAdapter = ProductReplenishmentSelectAdapter(mList)
        mLeftProductAdapter.setEmptyView(layout)
        oldSelect = mList.size - 1
        newSelect = oldSelect
        mLeftProductAdapter.setSelectedPosition(newSelect)
        mLeftProductAdapter.notifyDataSetChanged()
        content.selectedProductList().adapter = mLeftProductAdapter
        content.selectedProductList().layoutManager = LinearLayoutManager(this)
        if (mList.size < 50) {
            mLeftProductAdapter.loadMoreEnd(true)
        }
        mLeftProductAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                Log.e(TAG, "onChanged" + newSelect + "共" + mList.size)
                updateConfirm()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                super.onItemRangeChanged(positionStart, itemCount)
                Log.e(TAG, "数据变化了" + newSelect + "共" + mList.size)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                Log.e(TAG, "数据增加了" + newSelect + "共" + mList.size)
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                Log.e(TAG, "数据减少了" + newSelect + "共" + mList.size)
            }

        })
        content.selectedProductList().addOnItemTouchListener(object : OnItemChildClickListener() {
            override fun onSimpleItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                mLeftProductAdapter.setSelectedPosition(position)
                oldSelect = newSelect
                adapter.notifyItemChanged(oldSelect)
                newSelect = position
                adapter.notifyItemChanged(newSelect)
                mTempProduct = mLeftProductAdapter.data[position]
                val productParentID = mTempProduct!!.productParentID
                replenishmentDialog.setProductEntities(mLeftProductAdapter.data as ArrayList<PosActivityProductEntity>, productParentID)
                replenishmentDialog.showForProduct(
                        productParentID,
                        getProductNameAndBarcode(mLeftProductAdapter.data[position].productName,
                                mLeftProductAdapter.data[position].barcode),
                        mLeftProductAdapter.data[position].clothesSizeInfo.color.id
                )
            }
        })

    }

    /**
     * 用右边传来的商品替换或追加左边列表中的商品
     */
    private fun removeAndAddProduct(itemPosRange: Pair<Int, Int>,
                                    productsBuys: ArrayList<PosActivityProductEntity>) {
        if (itemPosRange.first >= 0 && mList.size > 0) {
            if (itemPosRange.second <= 0) {
                mList.removeAt(itemPosRange.first)
            } else {
                for (difPos in 0..itemPosRange.second) {
                    mList.removeAt(itemPosRange.first)
                }
            }
            mList.addAll(itemPosRange.first, productsBuys)
        } else {
            if (productsBuys.isNotEmpty()) {
                val productParentID = mTempProduct!!.productParentID
                productSet.add(productParentID)
            }
            mList.addAll(productsBuys)
        }
        mLeftProductAdapter.notifyDataSetChanged()
        if (newSelect < 0 || newSelect >= mList.size) {
            newSelect = mList.size - 1
            mLeftProductAdapter.setSelectedPosition(mList.size - 1)
        }
        content.selectedProductList().scrollToPosition(mList.size - 1)
    }

    class ContentHolder(id: Int, v: View) : ViewContainer<ViewGroup>(id) {
        private val typeBodyView: ViewGroup = ViewUtils.`$`(v, R.id.producttype_body) as ViewGroup
        private val typeNoDataAddView: View = ViewUtils.`$`(v, R.id.product_type_nodata_add)
        private val noTypeView: View = ViewUtils.`$`(v, R.id.product_body_notype)
        private val productListView: PageRecyclerView = ViewUtils.`$`(v, com.ixsalia.vip.R.id.recyclerView) as PageRecyclerView
        private val selectedListView: RecyclerView = ViewUtils.`$`(v, R.id.product_body_selected) as RecyclerView
        private val pageNumView: LqkPageView = ViewUtils.`$`(v, R.id.page_num) as LqkPageView
        private val settleView: View = ViewUtils.`$`(v, R.id.rlSettle)
        private val confirmTextView: TextView = ViewUtils.`$`(v, R.id.tvConfirm) as TextView
        private val remarkTextView: TextView = ViewUtils.`$`(v, com.ixsalia.meituan.R.id.tv_remark) as TextView
        private val printBox: ImageCheckBox = ViewUtils.`$`(v, R.id.cbPrint) as ImageCheckBox
        private val deleteView: View = ViewUtils.`$`(v, R.id.product_delete_button)
        private val remarkView: View = ViewUtils.`$`(v, R.id.remark_button)
        private var searchEditText: ScanClearEditText = ViewUtils.`$`(v, R.id.et_search_product) as ScanClearEditText
        private var searchProductView: View = ViewUtils.`$`(v, R.id.tv_search_product)
        private var searchResultLayout: View = ViewUtils.`$`(v, R.id.searchResult)
        private var productNewView: View = ViewUtils.`$`(v, R.id.vProductNew)
        private var titleView: TextView = ViewUtils.`$`(v, com.ixsalia.db.R.id.tvTitle) as TextView
        private var amountTextView: TextView = ViewUtils.`$`(v, R.id.consumption_value) as TextView
        private var searchedListView: ListView = ViewUtils.`$`(v, R.id.lvSearchedProductList) as ListView

        /**
         * 左边商品类别列表容器
         */
        fun productTypeBody(): ViewGroup {
            return typeBodyView
        }

        /**
         * 空商品类别提示
         */
        fun productTypeNoDataAdd(): View {
            return typeNoDataAddView
        }

        /**
         * 商品空文本显示容器
         */
        fun productBodyNoType(): View {
            return noTypeView
        }

        /**
         * 商品列表
         */
        fun productRecyclerView(): PageRecyclerView {
            return productListView
        }

        /**
         * 选中的商品列表
         */
        fun selectedProductList(): RecyclerView {
            return selectedListView
        }

        /**
         * 分页控件
         */
        fun pageView(): LqkPageView {
            return pageNumView
        }

        /**
         * 确认按钮
         */
        fun settleButton(): View {
            return settleView
        }

        /**
         * 确认按钮文字显示
         */
        fun confirmText(): TextView {
            return confirmTextView
        }

        /**
         * 备注显示文字
         */
        fun remarkText(): TextView {
            return remarkTextView
        }

        /**
         * 打印单据选择框
         */
        fun printCheckBox(): ImageCheckBox {
            return printBox
        }

        /**
         * 删除按钮
         */
        fun deleteButton(): View {
            return deleteView
        }

        /**
         * 备注按钮
         */
        fun remarkButton(): View {
            return remarkView
        }

        /**
         * 扫描输入框
         */
        fun searchInput(): ScanClearEditText {
            return searchEditText
        }

        /**
         * 搜索操作按钮
         */
        fun searchProductButton(): View {
            return searchProductView
        }

        /**
         * 搜索操作结果
         */
        fun searchResultView(): View {
            return searchResultLayout
        }

        /**
         * 新建商品按钮
         */
        fun newProductButton(): View {
            return productNewView
        }

        /**
         * 搜索出来的结果
         */
        fun titleText(): TextView {
            return titleView
        }

        /**
         * 消费金额文字显示容器
         */
        fun amountText(): TextView {
            return amountTextView
        }

        /**
         * 搜索结果列表
         */
        fun searchedProductList(): ListView {
            return searchedListView
        }

        companion object {
            fun create(activity: Activity): ContentHolder {
                val content = LayoutInflater.from(activity).inflate(R.layout.activity_replenishment, null)
                activity.setContentView(content)
                return ContentHolder(android.R.id.content, content).apply {
                    setView(content)
                }
            }
        }
    }
}
