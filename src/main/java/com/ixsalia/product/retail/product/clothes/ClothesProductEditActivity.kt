/*
 * Shows a form for creating or editing a clothing product that can have several sizes, each of
 * which becomes its own product record. onCreate reads a ProductDialogEntity from the intent and
 * pushes it and its size list into ClothesProductEditViewModel. initView then links the two
 * directions: view model streams fill the widgets, and each EditText streams its text back into a
 * view model relay. Title bar buttons start create, save-and-add, update or delete, and the view
 * model's resultEvent stream drives toasts, label printing, setResult and finish. A
 * simple/standard mode switch, saved in preferences, changes which rows are shown and re-anchors
 * them in the RelativeLayout. An optional setting fills the sale price from the cost price by a
 * percentage.
 */
package com.ixsalia.product.retail.product.clothes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.ixsalia.barcode.BarcodeScannerActivity
import com.ixsalia.basic.RootApplication
import com.ixsalia.brand.BrandManage
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings
import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.entity.ProductDialogEntity
import com.ixsalia.entity.ProductPermissionEntity
import com.ixsalia.guideview.GuideBuilder
import com.ixsalia.guideview.component.TipComponent
import com.ixsalia.main.view.PictureUploadViewX
import com.ixsalia.pos.AmountFormatter
import com.ixsalia.product.ui2.EditTitleBar
import com.ixsalia.product.ProductTypeDialog
import com.ixsalia.product.BarcodeFetcher
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.dialog.ConfirmDialog
import com.ixsalia.ui.dialog.WaitingDialog
import com.ixsalia.util.ClickEditTextListener
import com.ixsalia.util.CommonlyMethod
import com.ixsalia.util.DensityUtil
import com.ixsalia.util.FastClickUtil
import com.ixsalia.util.StringUtil
import com.ixsalia.util.common.ToastUtil
import com.ixsalia.rhodolite.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

/**
 * Edit activity whose widget properties below are getters rather than cached fields, so each read
 * calls findViewById again.
 */
class ClothesProductEditActivity : ActivityRoot() {
    // 布局 activity_base_clothes_product_edit_ 中的控件
    private val et_cost_price: EditText get() = findViewById(R.id.et_cost_price)
    /**
     * Each of these getters only works after setContentView in onCreate; reading one earlier
     * returns null into a non-null type and throws.
     */
    private val et_clothes_bar_code: EditText get() = findViewById(R.id.et_clothes_bar_code)
    private val et_clothes_price: EditText get() = findViewById(R.id.et_clothes_price)
    private val et_clothes_vip_price: EditText get() = findViewById(R.id.et_clothes_vip_price)
    private val et_clothes_name: EditText get() = findViewById(R.id.et_clothes_name)
    private val et_clothes_typename: TextView get() = findViewById(R.id.et_clothes_typename)
    private val et_ingredient_description: EditText get() = findViewById(R.id.et_ingredient_description)
    private val v_clothes_selector: ClothesMultiSizeView get() = findViewById(R.id.v_clothes_selector)
    private val tv_cost_price: TextView get() = findViewById(R.id.tv_cost_price)
    private val tv_bar_code: TextView get() = findViewById(R.id.tv_bar_code)
    private val tv_name: TextView get() = findViewById(R.id.tv_name)
    private val tv_typename: TextView get() = findViewById(R.id.tv_typename)
    private val tv_multi_size_add: View get() = findViewById(R.id.tv_multi_size_add)
    private val show_product_status: View get() = findViewById(R.id.show_product_status)
    private val iv_scanner_product: View get() = findViewById(R.id.iv_scanner_product)
    private val v_auto_make_barcode: View get() = findViewById(R.id.v_auto_make_barcode)
    private val ll_product_type: View get() = findViewById(R.id.ll_product_type)
    private val ll_vip_price: View get() = findViewById(R.id.ll_vip_price)
    private val ll_cost_price: View get() = findViewById(R.id.ll_cost_price)
    private val ll_product_status: View get() = findViewById(R.id.ll_product_status)
    private val ll_product_price: View get() = findViewById(R.id.ll_product_price)
    private val ll_product_name: View get() = findViewById(R.id.ll_product_name)
    private val ll_product_pic: View get() = findViewById(R.id.ll_product_pic)
    private val ll_product_ingredient_description: View get() = findViewById(R.id.ll_product_ingredient_description)
    private val ll_tag_print_selected: View get() = findViewById(R.id.ll_tag_print_selected)
    private val viewModel by lazy { ClothesProductEditViewModel(activity) }
    /**
     * Millisecond timestamp used as the ID of the first product built by getCreateData and, as a
     * Long, as the picture upload ID; resetEvent replaces it with a fresh timestamp.
     */
    private var productID = System.currentTimeMillis().toString()
    /**
     * Set in initView to true when the loaded product has no parentID; onCreate declares a local
     * isCreate from the intent extra that shadows this field for the title bar setup.
     */
    private var isCreate = true

    // 初始化相关变量配置
    private var typeWindow: PopupWindow? = null
    private var typeDialog: ProductTypeDialog? = null
    private var beforeDeleteDialog: ConfirmDialog? = null
    /**
     * Read by check, getCreateData and getUpdateData; in simple mode the product name is taken
     * from the barcode, because the name row is hidden.
     */
    private var isSimpleMode = true
    private val picUploadView: PictureUploadViewX by lazy { findViewById<PictureUploadViewX>(R.id.pic_upload_view_container) }
    private val compositeDisposable by lazy { CompositeDisposable() }

    // 商品权限实体类
    internal lateinit var productPermissions: ProductPermissionEntity

    // 是否已提示过操作结果
    private var toasted = false

    // 等待提示框
    private var waitingDialog: WaitingDialog? = null

    // 根据进货价自动填写售价的配置信息
    private var autoSalePriceEnabled = false
    /**
     * Percentage added on top of the cost price, so 25.0 means sale = cost × 1.25.
     */
    private var autoSalePriceRatio = 0.0
    /**
     * True only while a loaded cost price is written into the field, so the cost listener does not
     * overwrite the loaded sale price.
     */
    private var initializingProduct = false
    /**
     * True while fillSalePriceFromCost writes the sale price, so that any nested call made during
     * that write returns at once.
     */
    private var autoFillingSalePrice = false

    /**
     * 检查输入内容
     */
    fun check(): Boolean {
        // Barcode and name are trimmed, so a value of only spaces counts as empty; the two price
        // fields below are not trimmed.
        val barcode = et_clothes_bar_code.text.toString().trim()
        val productName = et_clothes_name.text.toString().trim()

        // Simple mode hides the name, so the barcode is required there and also serves as the
        // name.
        if (isSimpleMode && barcode.isEmpty()) {
            ToastUtil.show(com.ixsalia.db.R.string.pos_product_barcode_is_null)
            et_clothes_bar_code.requestFocus()
            return false
        }
        // Standard mode accepts either a barcode or a name, and fails only when both are empty.
        if (!isSimpleMode && barcode.isEmpty()
            && productName.isEmpty()
        ) {
            ToastUtil.show(R.string.name_barcode)
            return false
        }
        // The 15-character limit applies only when the brand limits name length, matching the
        // LengthFilter set in initView.
        if (!isSimpleMode && BrandManage.getInstance().isNameLengthLimited() && productName.length > 15) {
            CommonlyMethod.showToast(com.ixsalia.vip.R.string.name_should_not_exceed_15_characters)
            return false
        }
        val price = et_clothes_price.text.toString()
        if (price.isEmpty()) {
            ToastUtil.show(com.ixsalia.db.R.string.pos_product_productprice_not_null)
            return false
        }
        // An empty VIP price is not an error: the sale price text is pushed into the view model's
        // vipPrice relay, and the field itself stays empty.
        val vip_price = et_clothes_vip_price.text.toString()
        if (vip_price.isEmpty()) {
            viewModel?.vipPrice?.accept(et_clothes_price.text.toString())
        }

        val stockPrice = et_cost_price.text.toString()
        if (stockPrice.isEmpty()) {
            ToastUtil.show(com.ixsalia.db.R.string.pos_product_product_stock_price_not_null)
            return false
        }

        // Reached only when all rules pass; each failing rule shows its own toast and stops at the
        // first failure, in this order.
        return true
    }

    /**
     * 检查进货成本价是否大于售价
     */
    fun checkStockPriceAndPrice(): Boolean {
        // Returns true when the sale price is below the cost price, for example a sale price of 50
        // and a cost of 60.
        val price = StringUtil.parseDouble(et_clothes_price.text.toString())
        val stockPrice = StringUtil.parseDouble(et_cost_price.text.toString())
        return price < stockPrice
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before any view exists, so the cost listener bound in initView already sees the
        // ratio and the on/off flag.
        loadAutoSalePriceSetting()
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(R.layout.activity_base_clothes_product_edit_)
        val titleBar = EditTitleBar.create(this)
        productPermissions = CommonlyMethod.getProductPermissions()
        // 接收传入的商品数据
        val item =
            intent.getSerializableExtra("sProductAttributes") as ProductDialogEntity
        val isCreate = intent.getBooleanExtra("isCreate", true)
        supportFragmentManager.beginTransaction()
        // The quantity and stock price as loaded are kept as doubles, so later steps can compare
        // edited values with the originals.
        if (!TextUtils.isEmpty(item.getsQty())) {
            item.oldQty(item.getsQty().toDouble())
        }
        if (!TextUtils.isEmpty(item.getfStockPrice())) {
            item.oldStockPrice(item.getfStockPrice().toDouble())
        }
        // These must be accepted before initView runs, because the sizeInfos subscription there
        // reads originClothesProduct.value with !!.
        viewModel.originClothesProduct.accept(item)
        viewModel.sizeInfos.accept(item.clothesSizeInfos)
        viewModel.loadData()
        initView()
        initProductEditMode(titleBar)
        // For a new product, a barcode is fetched only if none was loaded. post delays the fetch
        // until queued UI work has run, and the second blank check plus fillTextOnly keep any text
        // that appeared in the meantime.
        if (isCreate) {
            if (et_clothes_bar_code.text.toString().isBlank()) {
                et_clothes_bar_code.post {
                    if (et_clothes_bar_code.text.toString().isBlank()) {
                        generateBarcode(true)
                    }
                }
            }
        }
        // 设置标题栏
        if (!isCreate) {
            titleBar.titleText.text = getText(com.ixsalia.db.R.string.pos_product_product_title_update)
            titleBar.rightButtonOne.text = getText(com.ixsalia.vip.R.string.promotion_delete)
            titleBar.rightButtonTwo.text = getText(com.ixsalia.db.R.string.pos_confirm)
            titleBar.rightButtonOne.setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                // Delete needs the delete permission, and clicks less than 1000 ms apart are
                // ignored before the confirmation dialog opens.
                if (!productPermissions.hasProductDeletePermission) {
                    CommonlyMethod.showToast(com.ixsalia.db.R.string.authorization_verification_return)
                    return@setOnClickListener
                }
                if (FastClickUtil.isFastClick(1000L)) {
                    return@setOnClickListener
                }
                getBeforeDeleteDialog(viewModel).show()
            }
            titleBar.rightButtonTwo.setOnClickListener(ProductEditClickListener(this))
        } else {
            titleBar.titleText.text = getText(R.string.po_newButton)
            titleBar.rightButtonOne.setOnClickListener(SaveAndAddClickListener(this))
            titleBar.rightButtonTwo.setOnClickListener(ProductCreateClickListener(this))
        }
        // Every save, update or delete outcome from the view model arrives here and is dispatched
        // on its what code.
        compositeDisposable.add(viewModel
            .resultEvent
            .subscribe(
                {
                    when (it.what) {
                        viewModel.deleteSuccessCode -> {
                            // toasted makes the delete and update success paths run only once,
                            // even if the code is emitted again.
                            if (!toasted) {
                                toast(getText(com.ixsalia.meituan.R.string.delete_success))
                                toasted = true
                                val intent = Intent()
                                intent.putExtra("isDelete", true)
                                intent.putExtra("isUpdate", false)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                        viewModel.updateSuccessCode -> {
                            if (!toasted) {
                                toast(getText(com.ixsalia.meituan.R.string.modify_success))
                                toasted = true
                                // When the tag print toggle is on, the updated products carried in
                                // obj are sent for label printing; any failure there is only
                                // logged, so the result is still set and the screen still closes.
                                if (viewModel
                                        .tagPrint
                                        .value as Boolean
                                ) {
                                    try {
                                        print(it.obj as MutableList<ProductDialogEntity>)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                }
                                val intent = Intent()
                                intent.putExtra("isDelete", false)
                                intent.putExtra("isUpdate", true)
                                setResult(Activity.RESULT_OK, intent)
                                // Besides the activity result, this broadcast is sent so that
                                // other screens listening for it can reload product data.
                                sendBroadcast(Intent("pos_activity_change_data_product"))
                                finish()
                            }
                        }
                        viewModel.failCode -> {
                            // A fail event with an empty message falls back to a generic failure
                            // string.
                            if (it.obj.toString().isEmpty()) {
                                toast(getString(R.string.ue_fail))
                            } else {
                                toast(it.obj.toString())
                            }
                        }
                        viewModel.messageCode -> {
                            toast(it.obj as String)
                        }
                        // Create success has no toasted guard, so each emission toasts and may
                        // print.
                        viewModel.createSuccessCode -> {
                            toast(getString(R.string.pos_product_create_success))
                            if (viewModel
                                    .tagPrint
                                    .value as Boolean
                            ) {
                                print(it.obj as MutableList<ProductDialogEntity>)
                            }
                            // Save-and-add resets the view model, and its resetEvent clears the
                            // form in initView; a plain save returns RESULT_OK with no extras.
                            if (it.type == viewModel.saveAndAddType) {
                                viewModel.reset()
                            } else {
                                val intent = Intent()
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    }
                }
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only disposables added to compositeDisposable are released here; the waiting dialog is
        // dismissed so its window does not outlive the activity.
        compositeDisposable.clear()
        waitingDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passed through the view model, whose activityResult subscription in initView hands it to
        // the picture upload view.
        viewModel.activityResult.accept(ClothesProductEditFragmentKTX.ResultInfo(requestCode, resultCode, data))
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val barcodeEdit = et_clothes_bar_code
        // The scanner screen opened in initView is started without a result, and its barcode is
        // read from preferences when this window regains focus.
        if (AmountFormatter.isScanEnabled() && !TextUtils.isEmpty(RootApplication.getIxsaliaPreferenceManager().getScannedBarcode())) {
            val scannedBarcode = RootApplication.getIxsaliaPreferenceManager().getScannedBarcode()
            // The stored barcode is cleared before use, so each scan is applied once; selectAll
            // lets the next typed input replace it.
            RootApplication.getIxsaliaPreferenceManager().setScannedBarcode("")
            barcodeEdit.setText(scannedBarcode)
            barcodeEdit.selectAll()
        }
    }

    private fun initInputFilter() {
        // The three price fields share one decimal filter, with the number of decimals taken from
        // the configuration.
        CommonlyMethod.setDecimalFilter(et_clothes_price, 10, LQKConfiguration.getInstance().decimals)
        CommonlyMethod.setDecimalFilter(et_clothes_vip_price, 10, LQKConfiguration.getInstance().decimals)
        CommonlyMethod.setDecimalFilter(et_cost_price, 10, LQKConfiguration.getInstance().decimals)
    }

    fun saveAll() {
        val productList = getCreateData()
        // An empty list, which happens when the view model has no product, sends nothing; the save
        // type later picks the branch in createSuccessCode.
        if (productList.isNotEmpty()) {
            viewModel.save(productList, viewModel.saveType)
        }
    }

    fun saveAndAdd() {
        val productList = getCreateData()
        if (productList.isNotEmpty()) {
            viewModel.save(productList, viewModel.saveAndAddType)
        }
    }

    /**
     * Builds one product per selected size, all sharing the form's fields and differing in ID,
     * quantity and size info.
     */
    fun getCreateData(): MutableList<ProductDialogEntity> {
        val list = mutableListOf<ProductDialogEntity>()
        var uniqueId = productID
        val picUrls = picUploadView.getPictures()
        // Pictures are copied into the view model's own product entity, so that object is changed
        // as a side effect.
        viewModel?.clothesProduct?.value?.also { productDialog ->
            productDialog.imgUrls.clear()
            productDialog.imgUrls.addAll(picUrls)
            val sizeList = v_clothes_selector.getSizeList()
            val now = System.currentTimeMillis()
            // 第一个规格的商品ID作为父商品ID
            var parentID = ""
            // The first size keeps productID and becomes the parent of every size, itself
            // included. Later sizes get now + i: with productID "1700", now 2000 and three sizes,
            // the IDs are 1700, 2001 and 2002, all with parent 1700.
            for (i in sizeList.indices) {
                if (parentID.isEmpty()) {
                    parentID = uniqueId
                } else {
                    uniqueId = (now + i).toString()
                }
                val sizeInfo = sizeList[i]
                val qty = sizeInfo.qty
                // In simple mode the barcode is also written as the product name, because the name
                // field is hidden.
                val productObject =
                    ProductDialogEntity.Builder().productId(uniqueId).barcode(productDialog.getsBarcode()).productName(
                        if (isSimpleMode) productDialog.getsBarcode() else productDialog.getsProductName()
                    ).stockPrice(productDialog.getfStockPrice()).costPrice(productDialog.getfCostPrice())
                        .vipPrice(productDialog.getfVipPrice()).price(productDialog.getsPrice())
                        .ingredientDescription(productDialog.ingredientDescription).qty(qty.toString())
                        .type(productDialog.type).imgUrls(productDialog.imgUrls)
                        .productStatus(productDialog.productStatus).clothesSizeInfos(listOf(sizeInfo)).parentProductId(parentID)
                        .build()
                list.add(productObject)
            }
        }
        return list
    }

    /**
     * Compares the edited sizes with the loaded ones by their index field and returns three lists
     * of product clones.
     */
    fun getUpdateData(): Triple<MutableList<ProductDialogEntity>, MutableList<ProductDialogEntity>, MutableList<ProductDialogEntity>> {
        val newSelectedSpecial = v_clothes_selector.getSizeList()
        val deleteOldSizeList = mutableListOf<ClothesSizeInfo>()
        val oldSelectedSpecial = mutableListOf<ClothesSizeInfo>()
        val newCreateSizeList = mutableListOf<ClothesSizeInfo>()
        viewModel?.sizeInfos?.value?.also { originSizeList ->
            for (newSpecial in newSelectedSpecial) {
                var hasModified = true
                for (oldSpecial in originSizeList) {
                    if (newSpecial.index == oldSpecial.index) {
                        oldSelectedSpecial.add(newSpecial)
                        hasModified = false
                    }
                }
                if (hasModified) {
                    newCreateSizeList.add(newSpecial)
                }
            }
            // Loaded sizes whose index matches no kept size are collected as removed. Example:
            // loaded indexes {1,2} and edited {2,3} give kept [2], new [3] and removed [1].
            for (oldSpecial in originSizeList) {
                var isNewSpecial = true
                for (tempSpes in oldSelectedSpecial) {
                    if (oldSpecial.index == tempSpes.index) {
                        isNewSpecial = false
                        break
                    }
                }
                if (isNewSpecial) {
                    deleteOldSizeList.add(oldSpecial)
                }
            }
        }
        val deleteList = mutableListOf<ProductDialogEntity>()
        val updateList = mutableListOf<ProductDialogEntity>()
        val createList = mutableListOf<ProductDialogEntity>()
        val picUrls = picUploadView.getPictures()
        viewModel?.clothesProduct?.value?.also { productDialog ->
            val productName =
                if (isSimpleMode) productDialog.getsBarcode() else productDialog.getsProductName()
            // Kept sizes use their index as the product ID and go into the first list of the
            // Triple.
            for (sizeInfo in oldSelectedSpecial) {
                val clone = productDialog.clone()
                clone.sProductName(productName)
                clone.sProductID(sizeInfo.index.toString())
                clone.sQty(sizeInfo.qty.toString())
                clone.imgUrls.clear()
                clone.imgUrls.addAll(picUrls)
                clone.oldQty(sizeInfo.qty.toDouble())
                clone.clothesSizeInfos(listOf(sizeInfo))
                deleteList.add(clone)
            }
            // New sizes get consecutive IDs starting at the current millisecond and go into the
            // third list.
            var createUniqueId = System.currentTimeMillis()
            for (sizeInfo in newCreateSizeList) {
                val clone = productDialog.clone()
                clone.sProductName(productName)
                clone.sProductID(createUniqueId.toString())
                clone.sQty(sizeInfo.qty.toString())
                clone.imgUrls.clear()
                clone.imgUrls.addAll(picUrls)
                clone.oldQty(sizeInfo.qty.toDouble())
                clone.clothesSizeInfos(listOf(sizeInfo))
                createList.add(clone)
                createUniqueId++
            }
            // Removed sizes keep their index as the product ID and go into the second list, so the
            // Triple is (kept, removed, new) whatever the local names say.
            for (sizeInfo in deleteOldSizeList) {
                val clone = productDialog.clone()
                clone.sProductName(productName)
                clone.sProductID(sizeInfo.index.toString())
                clone.sQty(sizeInfo.qty.toString())
                clone.oldQty(sizeInfo.qty.toDouble())
                clone.imgUrls.clear()
                clone.imgUrls.addAll(picUrls)
                clone.clothesSizeInfos(listOf(sizeInfo))
                updateList.add(clone)
            }
        }
        return Triple(deleteList, updateList, createList)
    }

    private fun initProductEditMode(titleBar: EditTitleBar) {
        titleBar.tabLayout.visibility = View.VISIBLE
        titleBar.baseInfoTab.setText(R.string.clothes_product_edit_simple_mode)
        titleBar.expandInfoTab.setText(R.string.clothes_product_edit_standard_mode)
        titleBar.baseInfoTab.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            setProductEditMode(true, titleBar)
        }
        titleBar.expandInfoTab.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            setProductEditMode(false, titleBar)
        }
        // Simple mode is the default until the user picks a tab, after which setProductEditMode
        // saves the choice.
        val simpleMode = RootApplication.getIxsaliaPreferenceManager().getPreferences()
            .getBoolean(PREF_CLOTHES_PRODUCT_SIMPLE_MODE, true)
        setProductEditMode(simpleMode, titleBar)
    }

    private fun setBelowRule(view: View, viewId: Int) {
        // Makes the view sit below the view with the given ID in the RelativeLayout.
        setRelativeRule(view, RelativeLayout.BELOW, viewId)
    }

    private fun setRelativeRule(view: View, verb: Int, anchor: Int) {
        // addRule with an anchor of 0 clears that rule and -1 sets a boolean rule to true;
        // assigning the params back makes the view lay itself out again.
        val editTextParams = view.layoutParams as RelativeLayout.LayoutParams
        editTextParams.addRule(verb, anchor)
        view.layoutParams = editTextParams
    }

    private fun setProductEditMode(isSimpleMode: Boolean, titleBar: EditTitleBar) {
        this.isSimpleMode = isSimpleMode
        RootApplication.getIxsaliaPreferenceManager().getPreferences().edit()
            .putBoolean(PREF_CLOTHES_PRODUCT_SIMPLE_MODE, isSimpleMode).apply()
        titleBar.baseInfoTab.isSelected = isSimpleMode
        titleBar.expandInfoTab.isSelected = !isSimpleMode
        ll_product_name.visibility = if (isSimpleMode) View.GONE else View.VISIBLE
        ll_product_ingredient_description.visibility = if (isSimpleMode) View.GONE else View.VISIBLE
        ll_product_pic.visibility = if (isSimpleMode) View.GONE else View.VISIBLE
        tv_typename.gravity =
            if (isSimpleMode) Gravity.CENTER_VERTICAL or Gravity.RIGHT else Gravity.CENTER_VERTICAL or Gravity.LEFT
        // A leading "*" is stripped first, so switching modes again does not stack markers on the
        // labels.
        val barcodeLabel = tv_bar_code.text.toString().removePrefix("*")
        val nameLabel = tv_name.text.toString().removePrefix("*")
        val costPriceLabel = tv_cost_price.text.toString().removePrefix("*")
        if (isSimpleMode) {
            tv_bar_code.setPrefixText(barcodeLabel)
        } else {
            tv_bar_code.setNormalText(barcodeLabel)
        }
        tv_name.setNormalText(nameLabel)
        tv_cost_price.setPrefixText(costPriceLabel)
        // Rules are added on top of earlier ones, so each branch first clears the rules the other
        // branch set. Simple mode puts the type row beside the barcode row on the right, with cost
        // and price rows below the barcode. Standard mode stacks type, then name, then cost, then
        // price.
        if (isSimpleMode) {
            setRelativeRule(ll_product_type, RelativeLayout.BELOW, 0)
            setRelativeRule(ll_product_type, RelativeLayout.ALIGN_TOP, R.id.ll_bar_code)
            setRelativeRule(ll_product_type, RelativeLayout.ALIGN_PARENT_RIGHT, -1)
            setBelowRule(ll_cost_price, R.id.ll_bar_code)
            setBelowRule(ll_product_price, R.id.ll_bar_code)
            setBelowRule(ll_product_status, R.id.ll_product_price)
        } else {
            setRelativeRule(ll_product_type, RelativeLayout.ALIGN_TOP, 0)
            setRelativeRule(ll_product_type, RelativeLayout.ALIGN_PARENT_RIGHT, 0)
            setBelowRule(ll_product_type, R.id.ll_bar_code)
            setBelowRule(ll_cost_price, R.id.ll_product_name)
            setBelowRule(ll_product_price, R.id.ll_cost_price)
            setBelowRule(ll_product_status, R.id.ll_product_price)
        }
    }

    /**
     * Shows a dialog that cannot be dismissed without choosing; confirm runs yes and cancel runs
     * no, with the titles and message taken from the stock price check strings.
     */
    fun showTip(
        yes: () -> Unit,
        no: () -> Unit
    ) {
        val dialog = ConfirmDialog(this, object : ConfirmDialog.ConfirmCallback {
            override fun onCancel() {
                no()
            }

            override fun onConfirm() {
                yes()
            }

            override fun onNeutral() {}
        })
        dialog.setCancelable(false)
        dialog.setTitleText(getString(R.string.purchases_new_exit_all))
        dialog.setMessage(getString(R.string.check_stock_price_and_price))
        dialog.setLeftButtonText(getString(com.ixsalia.db.R.string.pos_alipay_yes))
        dialog.setRightButtonText(getString(com.ixsalia.db.R.string.pos_alipay_no))
        dialog.show()
    }

    /**
     * The entity argument is not used; focus always moves to the cost field with its text
     * selected, so the next input replaces it.
     */
    fun requestSelectViewFocus(productDialogEntity: ProductDialogEntity) {
        et_cost_price.requestFocus()
        et_cost_price.selectAll()
    }

    /**
     * 保存商品信息
     * @param updateData 需要更新、删除、新增的商品信息
     * @param newParentID 新的父商品ID
     */
    fun submitEdit(
        updateData: Triple<List<ProductDialogEntity>, List<ProductDialogEntity>, MutableList<ProductDialogEntity>>,
        newParentID: String?
    ) {
        // Hands the (kept, removed, new) Triple from getUpdateData, plus a parent ID, to the view
        // model, whose result comes back through resultEvent.
        viewModel.update(updateData, newParentID)
    }

    /**
     * Checks the Triple's first two lists. The first element of the result flags any negative
     * quantity in deleteList. The second is the first updateList entry priced below its size's
     * stock price. The third is the first deleteList entry priced below its own stock price.
     */
    fun checkAddProductAndEdit(
        deleteList: MutableList<ProductDialogEntity>?,
        updateList: List<ProductDialogEntity>?
    ): Triple<Boolean, ProductDialogEntity?, ProductDialogEntity?> {
        var tmpIncorrectInventoryProductDialogEntity: ProductDialogEntity? = null
        var tmpIncorrectProductDialogEntity: ProductDialogEntity? = null
        var incorrectInventoryProduct = false
        if (!deleteList.isNullOrEmpty()) {
            for (productDialogEntity in deleteList) {
                if (StringUtil.parseDouble(productDialogEntity.getsQty()) < 0) {
                    incorrectInventoryProduct = true
                }
                if (StringUtil.parseDouble(productDialogEntity.getsPrice()) < StringUtil.parseDouble(productDialogEntity.getfStockPrice())) {
                    if (tmpIncorrectProductDialogEntity == null) {
                        tmpIncorrectProductDialogEntity = productDialogEntity
                    }
                }
            }
        }
        if (!updateList.isNullOrEmpty()) {
            for (productDialogEntity in updateList) {
                val productPrice = StringUtil.parseDouble(productDialogEntity.getsPrice())
                val stockPrice = StringUtil.parseDouble(productDialogEntity.getfStockPrice())
                val fStockPrice = productDialogEntity.clothesSizeInfos[0].stockPrice
                // Entries in updateList are compared with clothesSizeInfos[0], so each must carry
                // at least one size. An entry is skipped when that size's stock price equals its
                // own: price 40 with both stock prices at 50 passes, but a size stock price of 45
                // with an entity stock price of 50 is recorded.
                if (productPrice < fStockPrice) {
                    if (fStockPrice == stockPrice) {
                        continue
                    }
                    if (tmpIncorrectInventoryProductDialogEntity == null) {
                        tmpIncorrectInventoryProductDialogEntity = productDialogEntity
                    }
                }
            }
        }
        return Triple(
            incorrectInventoryProduct,
            tmpIncorrectInventoryProductDialogEntity,
            tmpIncorrectProductDialogEntity
        )
    }

    /**
     * Converts the saved products to ProductEntity and prints tags only if there is at least one;
     * callers here ignore the returned list.
     */
    private fun print(list: MutableList<ProductDialogEntity>): MutableList<ProductEntity> {
        val productList = mutableListOf<ProductEntity>()
        for (productObject in list) {
            val product = productObject.toProductEntity()
            productList.add(product)
        }
        if (productList.isNotEmpty()) {
            viewModel.printTags(productList)
        }
        return productList
    }

    private fun generateBarcode(fillTextOnly: Boolean = false) {
        // The waiting dialog is hidden in both the success and error callbacks; the fetch runs on
        // the IO scheduler and results come back on the main thread.
        showWaitingDialog()
        compositeDisposable.add(
            BarcodeFetcher.fetchNextBarcode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        hideWaitingDialog()
                        if (!it.isSuccess) {
                            CommonlyMethod.showToast(if (TextUtils.isEmpty(it.message)) getString(R.string.sync_fail_by_net_error) else it.message)
                            return@subscribe
                        }
                        val value = it.value
                        // A value of 1000 shows an extra prompt dialog, and the value is still
                        // filled in below.
                        if (value == 1000L) {
                            ConfirmDialog(this, 3, null).also {
                                it.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt))
                                it.setMessage(getString(com.ixsalia.db.R.string.auto_make_barcode_message))
                                it.setRightButtonText(getString(com.ixsalia.db.R.string.pos_dialog_button_ok))
                            }.show()
                        }
                        // Automatic fetches, where fillTextOnly is true, fill the barcode only if
                        // the field is still blank; the manual button always overwrites it.
                        if (fillTextOnly) {
                            if (et_clothes_bar_code.text.toString().isBlank()) {
                                et_clothes_bar_code.setText(value.toString())
                                viewModel?.barcode?.accept(value.toString())
                            }
                        } else {
                            et_clothes_bar_code.setText(value.toString())
                            viewModel?.barcode?.accept(value.toString())
                        }
                    },
                    {
                        hideWaitingDialog()
                        CommonlyMethod.showToast(if (TextUtils.isEmpty(it.message)) getString(R.string.sync_fail_by_net_error) else it.message)
                    }
                )
        )
    }

    /**
     * 显示类别的弹窗框
     */
    private fun showTypes() {
        // The keyboard is hidden so it does not cover the popup; activity!! assumes the activity
        // reference is set.
        CommonlyMethod.hideKeyboard(this, activity!!.currentFocus)
        val textViewRect = Rect()
        et_clothes_typename.getGlobalVisibleRect(textViewRect)
        // Gravity 0 with global coordinates places the popup 96 dp to the right of the type
        // field's left edge and 5 dp above its bottom edge.
        typeWindow!!.showAtLocation(
            et_clothes_typename, 0,
            textViewRect.left + DensityUtil.dip2px(this, 96f),
            textViewRect.bottom - DensityUtil.dip2px(this, 5f)
        )
    }

    private fun initTypeWinodw() {
        val view = View.inflate(this, R.layout.producttype_window, null)
        // A focusable popup with a transparent background, so touches outside it can dismiss it.
        typeWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        typeWindow!!.setBackgroundDrawable(ColorDrawable(0))
        typeWindow!!.setAnimationStyle(com.ixsalia.db.R.style.PopupAnimation)
        view.findViewById<View>(com.ixsalia.db.R.id.btn_cancel)
            .setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                typeWindow!!.dismiss()
            }
        val lvType = typeWindow!!.contentView.findViewById<ListView>(R.id.lvType)
        lvType.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                TrackViewHelper.trackViewOnClick(parent, view, position)
                // Reads the current type list by position, so the adapter and productTypes must
                // hold the same list in the same order.
                viewModel?.productTypes?.also { types ->
                    val type = types.value!![position]
                    et_clothes_typename.text = type.name
                    viewModel?.selectedType?.accept(type)
                }
                typeWindow!!.dismiss()
            }
        // The adapter starts empty, so this first height check always gives WRAP_CONTENT; the real
        // sizing happens when productTypes emits.
        val typeList = ArrayList<ClothesProductEditViewModel.ProductTypeItem>()
        val typeAdapter = TypeAdapter(this, typeList)
        if (typeAdapter.count > 5) {
            lvType.layoutParams.height = DensityUtil.dip2px(this, 240)
        } else {
            lvType.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        lvType.adapter = typeAdapter
        // Each new type list replaces the adapter data and caps the list at 240 dp once there are
        // more than 5 types.
        viewModel?.productTypes?.subscribe {
            typeAdapter.setData(it)
            lvType.layoutParams.height =
                if (typeAdapter.count > 5) DensityUtil.dip2px(this, 240) else ViewGroup.LayoutParams.WRAP_CONTENT
            lvType.requestLayout()
        }
    }

    private fun initView() {
        initTypeWinodw()
        initInputFilter()
        val print_btn = findViewById<View>(R.id.tag_print_selected)
        // The print toggle starts off, but the sizeInfos subscription below turns it on for any
        // size list it receives.
        print_btn.isSelected = false
        et_clothes_typename.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            showTypes()
        }
        findViewById<View>(R.id.btn_create_product_type).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            showCreateTypeDialog()
        }
        v_auto_make_barcode.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            generateBarcode()
        }
        if (BrandManage.getInstance().isNameLengthLimited()) {
            et_clothes_name.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(15))
            et_clothes_name.hint =
                getString(com.ixsalia.vip.R.string.name_should_not_exceed_15_characters)
        }
        // New products upload pictures under productID; a loaded product switches to its parentID
        // in the subscription below.
        picUploadView.setProductId(productID.toLong())
        // compare is used as the equality check, so re-emitting an equal product does not
        // overwrite what the user has typed.
        viewModel?.clothesProduct?.distinctUntilChanged { t1: ProductDialogEntity, t2: ProductDialogEntity ->
            compare(t1, t2)
        }?.subscribe {
            if (!it.parentID.isNullOrEmpty()) {
                picUploadView.setProductId(it.parentID.toLong())
            }
            et_clothes_bar_code.setText(it.getsBarcode())
            et_clothes_name.setText(it.getsProductName())
            et_clothes_price.setText(it.getsPrice())
            // setText fires the cost listener at once, so the flag must surround exactly this
            // call.
            initializingProduct = true
            et_cost_price.setText(it.getfStockPrice())
            initializingProduct = false
            et_clothes_typename.text = viewModel?.getTypeName(it.type)
            // The status toggle is selected exactly when productStatus is 600004, the same value
            // the toggle writes below.
            show_product_status.isSelected = it.productStatus == 600004
            viewModel?.vipPriceSetting?.value?.settingType
            viewModel?.vipPriceSetting?.value?.also { setting ->
                if (setting.isShowVipPrice) {
                    ll_vip_price.visibility = View.VISIBLE
                    et_clothes_vip_price.setText(it.getfVipPrice())
                } else {
                    ll_vip_price.visibility = View.GONE
                }
            }
            et_ingredient_description.setText(it.ingredientDescription)
            if (it.imgUrls.isNotEmpty()) {
                picUploadView.setPictures(it.imgUrls)
            }
        }
        // The scanner is started without a result, and the barcode comes back through preferences
        // in onWindowFocusChanged.
        if (AmountFormatter.isScanEnabled()) {
            iv_scanner_product.setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                val intent = Intent(activity, BarcodeScannerActivity::class.java)
                intent.putExtra("ScanBarcodeType", 2)
                activity?.startActivity(intent)
            }
        } else
            iv_scanner_product.visibility = View.GONE

        viewModel?.sizeInfos?.subscribe {
            // A size list is marked as having other sizes unless it holds exactly one entry; every
            // emission, empty or not, leaves the print toggle on and pushes that state to
            // tagPrint.
            val hasOtherSize = it.size != 1
            it.forEach { item ->
                v_clothes_selector.setEditMode(false)
                v_clothes_selector.setOldStockPrice(viewModel.originClothesProduct.value!!.oldStockPrice)
                v_clothes_selector.addSize(item.copy(hasOtherSize = hasOtherSize))
                print_btn.isSelected = true
                viewModel.tagPrint.accept(print_btn.isSelected)
            }
            // With no sizes, one blank size is added, the status row is hidden and the add-size
            // button is shown.
            if (it.isEmpty()) {
                v_clothes_selector.addSize(ClothesSizeInfo(hasOtherSize = false))
                ll_product_status.visibility = View.GONE
                tv_multi_size_add.visibility = View.VISIBLE
                print_btn.isSelected = true
                viewModel.tagPrint.accept(print_btn.isSelected)
            }
        }

        // afterTextChangeEvents emits the current text when subscribed and then on every change,
        // so each relay starts with the field's content.
        val barCodeObservable = RxTextView.afterTextChangeEvents(et_clothes_bar_code).map { stringValue(it) }
        barCodeObservable.subscribe(viewModel.barcode)
        val nameObservable = RxTextView.afterTextChangeEvents(et_clothes_name).map { stringValue(it) }
        nameObservable.subscribe(viewModel.productName)
        val priceObservable = RxTextView.afterTextChangeEvents(et_clothes_price).map { stringValue(it) }
        priceObservable.subscribe(viewModel.price)
        val stockPriceObservable = RxTextView.afterTextChangeEvents(et_cost_price).map { stringValue(it) }
        stockPriceObservable.subscribe(viewModel.stockPrice)
        // Cost price text feeds both stockPrice and costPrice.
        stockPriceObservable.subscribe(viewModel.costPrice)
        // skipInitialValue means only real edits of the cost field, including setText calls,
        // trigger auto-fill, not the act of subscribing.
        RxTextView.afterTextChangeEvents(et_cost_price).skipInitialValue().map { stringValue(it) }.subscribe { stockPrice ->
            fillSalePriceFromCost(stockPrice)
        }
        val vipPriceObservable = RxTextView.afterTextChangeEvents(et_clothes_vip_price).map { stringValue(it) }
        vipPriceObservable.subscribe(viewModel.vipPrice)
        val productCommentObservable =
            RxTextView.afterTextChangeEvents(et_ingredient_description).map { stringValue(it) }
        productCommentObservable.subscribe(viewModel.ingredientDescription)
        // A product without a parentID is treated as new, whatever the intent's isCreate extra
        // said.
        val productItem = viewModel?.clothesProduct?.value
        isCreate = productItem?.parentID.isNullOrEmpty()
        if (!isCreate) {
            // Only existing products follow the cost price mode: 1 shows a read-only average cost,
            // 3 an editable average cost and 0 an editable stock price; other values leave the
            // layout as it is.
            when (LQKConfiguration.getInstance().getCostPriceMode()) {
                1 -> {
                    // 显示平均成本价，不能输入
                    tv_cost_price.setText(com.ixsalia.db.R.string.average_cost_price_title)
                    et_cost_price.setFocusable(false)
                    et_cost_price.setOnClickListener(CalculationNotModifiableClickListener)
                }
                3 -> {
                    // 显示平均成本价，可以输入
                    tv_cost_price.setText(com.ixsalia.db.R.string.average_cost_price_title)
                    et_cost_price.setFocusable(true)
                }
                0 -> {
                    // 显示进货价，可以输入
                    tv_cost_price.setText(R.string.po_stockPriceTxt)
                    et_cost_price.setFocusable(true)
                }
            }
        } else {
            //新建商品默认可编辑
            ll_cost_price.visibility = View.VISIBLE
            et_cost_price.isFocusable = true
            et_cost_price.isFocusableInTouchMode = true
        }
        // Runs after save-and-add. The form is cleared and a new productID and picture ID are
        // made; clearing the cost field does not auto-fill, because a zero cost returns early.
        viewModel?.resetEvent?.subscribe {
            et_clothes_bar_code.setText("")
            et_clothes_name.setText("")
            et_clothes_price.setText("")
            et_clothes_vip_price.setText("")
            et_ingredient_description.setText("")
            et_cost_price.setText("")
            v_clothes_selector.clear()
            picUploadView.setPictures(ArrayList())
            productID = System.currentTimeMillis().toString()
            picUploadView.setProductId(productID.toLong())
        }
        // The view model's loading flag shows or hides the shared waiting dialog.
        viewModel?.loading?.subscribe {
            if (it) {
                showWaitingDialog()
            } else {
                hideWaitingDialog()
            }
        }
        ll_tag_print_selected.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            print_btn.isSelected = !print_btn.isSelected
            viewModel?.tagPrint?.accept(print_btn.isSelected)
        }
        viewModel?.vipPriceSetting?.subscribe {
            if (it.isShowVipPrice) {
                ll_vip_price.visibility = View.VISIBLE
            } else {
                ll_vip_price.visibility = View.GONE
            }
        }
        // Adds a new blank size to the multi-size view.
        tv_multi_size_add.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            v_clothes_selector.addSize(null)
        }
        // Posted so the guide measures the add-size button after layout.
        tv_multi_size_add.post {
            if (LQKConfiguration.getInstance().shouldShowGuide()) {
                showGuideView()
            }
        }
        viewModel?.activityResult?.subscribe {
            picUploadView.onActivityResult(it.requestCode, it.resultCode, it.data)
        }
        // Status values 600004 and 600001 are the only two values this toggle writes.
        show_product_status.setOnClickListener(object : ClickEditTextListener(activity, show_product_status) {
            override fun onViewClick(clickView: View, responseView: View): Boolean {
                // 先切换选中状态，再按切换后的状态记下商品状态
                responseView.isSelected = !responseView.isSelected
                if (responseView.isSelected) {
                    viewModel?.productStatus?.accept(600004)
                } else {
                    viewModel?.productStatus?.accept(600001)
                }
                return true
            }
        })
    }

    /**
     * Highlights the add-size button with a tip; touches outside the highlight do not dismiss it.
     */
    fun showGuideView() {
        val builder = GuideBuilder()
        builder.setTargetView(tv_multi_size_add!!)
        builder.setAlpha(150)
        builder.setCorner(20)
        builder.setPadding(10)
        builder.setOverlayTarget(false)
        builder.setOutsideTouchable(false)
        builder.setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
            override fun onShow() {}

            override fun onDismiss() {}
        })
        builder.addComponent(TipComponent())
        builder.createGuide().also {
            it.setCheckLocation(true)
            it.show(activity)
        }
    }

    /**
     * Used as the comparer in distinctUntilChanged: true means the new product is treated as the
     * same as the last one and dropped.
     */
    fun compare(a: ProductDialogEntity, b: ProductDialogEntity): Boolean {
        return if (a == b) {
            Log.i("ClothesEditFragmentKTX", "a=b")
            true
        } else {
            Log.i("ClothesEditFragmentKTX", "a!=b")
            false
        }
    }

    private fun stringValue(event: TextViewAfterTextChangeEvent): String {
        return event.editable().toString()
    }

    /**
     * The list passed in is used directly, so setData changes the caller's list too.
     */
    class TypeAdapter(private val context: Context, private val data: MutableList<ClothesProductEditViewModel.ProductTypeItem>) : BaseAdapter() {

        fun setData(data: List<ClothesProductEditViewModel.ProductTypeItem>) {
            this.data.clear()
            this.data.addAll(data)
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return data.size
        }

        override fun getItem(position: Int): Any {
            return data[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reused rows are always TextViews made by createItemView, so the cast holds; the tag
            // records the row position.
            val convertView = convertView ?: createItemView()
            convertView.tag = position
            (convertView as TextView).setText(data[position].name)
            return convertView
        }

        private fun createItemView(): TextView {
            val tv = TextView(context)
            tv.height = DensityUtil.dip2px(context, 48f)
            tv.textSize = 20f
            tv.setTextColor(-0xa4a4a5)
            tv.setBackgroundResource(com.ixsalia.db.R.drawable.setting_button_selector_white)
            tv.gravity = Gravity.CENTER
            return tv
        }
    }

    private fun showCreateTypeDialog() {
        // Creating a type needs the product create permission.
        if (!productPermissions.hasProductCreatePermission) {
            CommonlyMethod.showToast(com.ixsalia.db.R.string.authorization_verification_return)
            return
        }
        typeDialog = ProductTypeDialog(this@ClothesProductEditActivity)
        typeDialog!!.setOnTypeChangeListener(object : ProductTypeDialog.OnTypeChangeListener {
            // Only a successful create fills the type field and selects the new type; updates and
            // deletes made in the dialog are ignored here.
            override fun onCreated(isCreate: Boolean, typeID: String, typeName: String, printFlag: Boolean) {
                if (isCreate) {
                    et_clothes_typename.text = typeName
                    viewModel?.selectedType?.accept(ClothesProductEditViewModel.ProductTypeItem(typeName, typeID))
                }
            }

            override fun onUpdated(isCreate: Boolean, typeID: String, typeName: String, printFlag: Boolean) {}

            override fun onDeleted(isCreate: Boolean, typeID: String, typeName: String) {}
        })
        typeDialog!!.setData(null, null, "", true)
        typeDialog!!.show()
    }

    private fun loadAutoSalePriceSetting() {
        // The settings object is closed straight after reading, so only these two values stay in
        // memory.
        val settings = ClothesAutoSaleSettings(this)
        autoSalePriceEnabled = settings.isAutoSalePriceEnabled()
        autoSalePriceRatio = settings.getAutoSalePriceRatio()
        settings.close()
    }

    private fun fillSalePriceFromCost(stockPriceText: String) {
        // Skipped while a product is being loaded, while a fill is already running, or when the
        // feature is off.
        if (initializingProduct || autoFillingSalePrice || !autoSalePriceEnabled) {
            return
        }
        val stockPrice = StringUtil.parseDouble(stockPriceText)
        // A cost or ratio of zero or less, including an empty or unparsable field that parses to
        // 0, leaves the sale price unchanged.
        if (stockPrice <= 0.0 || autoSalePriceRatio <= 0.0) {
            return
        }
        autoFillingSalePrice = true
        // Example: cost 80 with ratio 25 gives 80 × 1.25 = 100, formatted as a price; the cursor
        // then moves to the end of the text.
        et_clothes_price.setText(CommonlyMethod.formatPrice(stockPrice * (1.0 + autoSalePriceRatio / 100.0)))
        et_clothes_price.setSelection(et_clothes_price.length())
        autoFillingSalePrice = false
    }

    fun toast(content: CharSequence) {
        ToastUtil.show(activity, content)
    }

    private fun getBeforeDeleteDialog(model: ClothesProductEditViewModel?): ConfirmDialog {

        // Built once and reused, so the model from the first call is the one confirm acts on;
        // after delete, the result arrives through resultEvent's delete success code.
        if (beforeDeleteDialog == null) {
            beforeDeleteDialog = ConfirmDialog(activity, object : ConfirmDialog.ConfirmCallback {
                override fun onCancel() {
                    beforeDeleteDialog!!.cancel()
                }

                override fun onConfirm() {
                    model!!.delete()
                }

                override fun onNeutral() {}
            })
            val spannableStringBuilder = StringUtil.highlightPart(
                activity.getString(com.ixsalia.db.R.string.pos_product_delete_content),
                getString(com.ixsalia.db.R.string.pos_product_delete_part)
            )
            beforeDeleteDialog!!.setMessage(spannableStringBuilder)
        }
        return beforeDeleteDialog!!
    }

    private fun showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = WaitingDialog(this)
        }
        // No dialog is shown once the activity is finishing, because its window is on its way out.
        if (!isFinishing) {
            waitingDialog?.show()
        }
    }

    private fun hideWaitingDialog() {
        // hide keeps the dialog for reuse; onDestroy dismisses it.
        waitingDialog?.hide()
    }

    companion object {
        /**
         * Preference key for the last chosen simple or standard mode.
         */
        private const val PREF_CLOTHES_PRODUCT_SIMPLE_MODE = "clothes_product_simple_edit_mode"
    }
}
