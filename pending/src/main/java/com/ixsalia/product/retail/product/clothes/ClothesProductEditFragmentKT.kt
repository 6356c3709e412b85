/*
 * Shows and edits one clothing product. onCreate reads a ProductDialogEntity and a create flag
 * from the fragment arguments. onCreateView binds the views, fills them from the entity and picks
 * the starting focus from the entity's show-where code. Barcode entry, auto barcodes, the type
 * popup and the add-type dialog update the fields and typeId. Barcode lookups and checks go to a
 * ProductEditDialogPresenterImpl, which reaches back through the ProductDialogView overrides. On
 * save, fillProductEntity validates the fields and writes them, with the stored productId, typeId,
 * oldQty and oldStockPrice, into the caller's entity.
 */
package com.ixsalia.product.retail.product.clothes

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import com.ixsalia.auth.PermissionChecker
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.tablemodel.ProductTypeTableModel
import com.ixsalia.entity.ProductDialogEntity
import com.ixsalia.pos.PriceFormatter
import com.ixsalia.product.ProductSyncHelper
import com.ixsalia.product.ProductTypeDialog
import com.ixsalia.product.edit.OnProductSaveListener
import com.ixsalia.product.edit.listener.OnBaseProductEditFragmentListener
import com.ixsalia.product.presenter.ProductEditDialogPresenterImpl
import com.ixsalia.product.view.ProductDialogView
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.FragmentRoot
import com.ixsalia.ui.dialog.PosConfirmDialog
import com.ixsalia.ui.edittext.ScanClearEditText
import com.ixsalia.util.CommonUtil
import com.ixsalia.util.DisplayUtil
import com.ixsalia.util.StringUtil
import com.ixsalia.util.inputfilter.PriceInputFilter
import com.ixsalia.vip.R

import java.util.ArrayList
import java.util.HashMap

/**
 * Needs a host activity that implements OnBaseProductEditFragmentListener, and arguments holding
 * the entity, before its views are created.
 */
class ClothesProductEditFragmentKT :
    FragmentRoot(),
    ProductDialogView {
    /**
     * Set from activity in onCreateView and then used with !! by the popups, dialogs and adapters,
     * so those need the view to have been created first.
     */
    private var mActivity: Activity? = null

    /**
     * 打开场景，用于决定初始焦点
     */
    private var nShowWhere: Int = 0

    /**
     * The MODE_ values are only compared in focusByWhereToShow; a show-where code outside 1 to 5
     * leaves the focus and m_bBarcodeAddFlag unchanged.
     */
    @Suppress("PrivatePropertyName")
    private var MODE_BARCODE_NEW = 1

    @Suppress("PrivatePropertyName")
    private var MODE_NEW_PRODUCT = 2

    @Suppress("PrivatePropertyName")
    private var MODE_BARCODE_SCAN = 3

    @Suppress("PrivatePropertyName")
    private var MODE_PRICE_SELECT = 4

    @Suppress("PrivatePropertyName")
    private var MODE_PRICE_SELECT_ALT = 5
    /**
     * Parsed from the entity in fillFields and copied unchanged into the saved entity, so the
     * caller gets the quantity and stock price as they were loaded.
     */
    private var oldQty: Double = 0.0
    private var oldStockPrice: Double = 0.0
    /**
     * Built on the first showTypePopup call and reused after that.
     */
    private var typePopup: PopupWindow? = null
    private var typeDialog: ProductTypeDialog? = null
    /**
     * Set only by createTypeAdapter; the popup's click handler reads it by position, so it must be
     * the same list the shown adapter was built from.
     */
    private lateinit var productTypeList: ArrayList<HashMap<String, String>>
    private var productId: String? = null
    private lateinit var barCodeEdittext: ScanClearEditText
    private lateinit var autoBarcodeView: View
    private lateinit var typeNameEditText: TextView
    private lateinit var addTypeView: View
    /**
     * Comes from the entity; changed by a popup pick or by a newly added type, and saved as the
     * product's type.
     */
    private var typeId: String? = null
    private lateinit var productDEntity: ProductDialogEntity
    private lateinit var productNameEditText: EditText
    private lateinit var priceTextView: TextView
    private lateinit var priceEditText: EditText
    private lateinit var stockPriceEditText: EditText
    private lateinit var llStockPrice: LinearLayout
    private var productEditListener: OnBaseProductEditFragmentListener? = null
    private lateinit var presenter: ProductEditDialogPresenterImpl
    /**
     * Decides in updateStockPriceVisibility whether the stock price row is shown.
     */
    private var m_bHasStockPricePermission: Boolean = false
    /**
     * When true, pressing Enter in the barcode field starts a product search; only
     * focusByWhereToShow sets it.
     */
    private var m_bBarcodeAddFlag: Boolean = false
    /**
     * Taken from the arguments; only in create mode does leaving the barcode field trigger a
     * barcode check.
     */
    private var m_IsCreate: Boolean = false
    private lateinit var m_dialogView: View

    /**
     * Loads the product types fresh on each call, closes the table model, and returns an adapter
     * of 48dp text rows over the new productTypeList.
     */
    private fun createTypeAdapter(): ListAdapter =
        ProductTypeTableModel(mActivity).let {
            productTypeList = it.getProductTypes(true, false, true)
            it.close()
            val itemHeight = DisplayUtil.dip2px(mActivity!!, 48.0f)

            object : BaseAdapter() {
                override fun getCount(): Int = productTypeList.size

                override fun getItem(arg0: Int): Any = productTypeList[arg0]

                override fun getItemId(arg0: Int): Long {
                    return arg0.toLong()
                }

                override fun getView(
                    arg0: Int,
                    arg1: View?,
                    arg2: ViewGroup,
                ): View =
                    (arg1 ?: {
                        TextView(mActivity).also {
                            it.height = itemHeight
                            it.textSize = 20f
                            it.setTextColor(-0xa4a4a5)
                            it.setBackgroundResource(R.drawable.setting_button_selector_white)
                            it.gravity = Gravity.CENTER
                        }
                    }()).also {
                        // Each row is tagged with its position and shows the map's "name" value; a
                        // map without that key shows empty text.
                        it.setTag(arg0)
                        (it as TextView).text = productTypeList[arg0]["name"]
                    }
            }
        }

    /**
     * The cancel button ("do not hint again") turns the create-barcode hint off for good. Confirm
     * and dismiss leave the setting unchanged.
     */
    internal class NoHintDialogListener : PosConfirmDialog.OnDialogClickListener {
        override fun onConfirm() {
        }

        override fun onCancel() {
            // The preference manager is closed right after the flag is written.
            RootApplication.getIxsaliaPreferenceManager().run {
                setShowCreateBarcodeHint(false)
                close()
            }
        }

        override fun onDismiss() {
        }
    }

    /**
     * 绑定监听
     */
    private fun bindListeners() {
        // Enter in the barcode field goes to onBarcodeEntered, which acts only when
        // m_bBarcodeAddFlag is set.
        barCodeEdittext.setOnEnterListener(object : ScanClearEditText.OnEnterListener {
            override fun onEnter() {
                onBarcodeEntered()
            }
        })
        typeNameEditText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                TrackViewHelper.trackViewOnClick(v)
                showTypePopup()
            }
        })
        autoBarcodeView
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    TrackViewHelper.trackViewOnClick(v)
                    // Takes the stored auto barcode counter, writes it into the field and stores
                    // the counter plus one. For example, a counter of 1000 shows the prompt
                    // dialog, fills "1000" and stores 1001; the dialog does not stop the fill.
                    LQKConfiguration.getInstance().run {
                        val nBarcode = getAutoBarcode()
                        if (nBarcode == 1000L) {
                            PosConfirmDialog(
                                mActivity,
                                3,
                                null,
                            ).run {
                                setTitleText(mActivity!!.getString(com.ixsalia.eleme.R.string.pos_dialog_title_prompt))
                                setMessageText(mActivity!!.getString(R.string.auto_make_barcode_message))
                                setSingleButtonText(mActivity!!.getString(com.ixsalia.eleme.R.string.pos_dialog_button_ok))
                                show()
                            }
                        }
                        barCodeEdittext.setText(String.format("%d", nBarcode))
                        setAutoBarcode(nBarcode + 1)
                    }
                }
            })
        addTypeView
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    TrackViewHelper.trackViewOnClick(v)
                    showAddTypeDialog()
                }
            })
        // When the barcode field loses focus in create mode and the create-barcode hint setting is
        // on, a non-empty trimmed barcode goes to presenter.checkBarcode.
        barCodeEdittext.addOnFocusChangeListener(View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus && m_IsCreate) {
                if (RootApplication.getIxsaliaPreferenceManager().run {
                        // apply returns the Boolean it ran on, so the manager is closed after the
                        // read while the value still drives the if.
                        isShowCreateBarcodeHint().apply {
                            close()
                        }
                    }
                ) {
                    val strBarcode = barCodeEdittext.getText().toString().trim { it <= ' ' }
                    if (!TextUtils.isEmpty(strBarcode)) {
                        presenter.checkBarcode(strBarcode)
                    }
                }
            }
        })
    }

    /**
     * Trimmed barcodes shorter than 8 characters are not searched: "1234567" shows the no-result
     * toast and moves focus to the name, while "12345678" goes to searchProductByBarcode.
     */
    private fun onBarcodeEntered() {
        if (m_bBarcodeAddFlag) {
            val strBarcode = barCodeEdittext.getText().toString().trim { it <= ' ' }
            if (strBarcode.length < 8) {
                CommonUtil.showToast(com.ixsalia.rhodolite.R.string.pos_query_barcode_no_result)
                productNameEditText.requestFocus()
            } else {
                presenter.searchProductByBarcode(strBarcode)
            }
        }
    }

    /**
     * 初始化权限
     */
    private fun initPermission() {
        // The checker is closed right after the stock price permission is read; the configuration
        // is reloaded before the auto barcode button can read its counter.
        PermissionChecker(RootApplication.getAppContext()).run {
            m_bHasStockPricePermission = hasPermission(90022)
            close()
        }
        LQKConfiguration.getInstance().apply {
            reload()
        }
    }

    /**
     * 查找 view
     */
    private fun findViews() {
        // Looks up the views from ids in two resource classes; this must run before any method
        // that touches the lateinit views.
        m_dialogView.run {
            barCodeEdittext = findViewById(com.ixsalia.rhodolite.R.id.et_bar_code)
            autoBarcodeView = findViewById(R.id.btnAutoBarcode)
            typeNameEditText = findViewById(com.ixsalia.rhodolite.R.id.et_typename)
            addTypeView = findViewById(R.id.btnAddType)
            stockPriceEditText = findViewById(com.ixsalia.rhodolite.R.id.et_stock_price)
            productNameEditText = findViewById(com.ixsalia.rhodolite.R.id.et_name)
            priceTextView = findViewById(com.ixsalia.rhodolite.R.id.tv_price)
            priceEditText = findViewById(com.ixsalia.rhodolite.R.id.et_price)
            llStockPrice = findViewById(R.id.llStockPrice)
        }
    }

    /**
     * 设置输入过滤器
     */
    private fun setInputFilters() {
        // Both price fields get the same PriceInputFilter, created with 9999.
        priceEditText.filters = PriceInputFilter.create(9999)
        stockPriceEditText.filters = PriceInputFilter.create(9999)
    }

    /**
     * 填充view
     */
    private fun fillFields() {
        // Clears the fields first, so any field the entity leaves empty shows blank, and the stock
        // price shows "0" until it is set below.
        clearInput()
        productDEntity.run {
            productId = getsProductID()
            val name = getsProductName()
            typeId = getType()
            val price = getsPrice()
            val qty = getsQty()
            val stockPrice = getfStockPrice()
            val whereToShow = getnShowWhere()
            val code = getsBarcode()
            val productType = getPriceType()

            stockPriceEditText.setText(PriceFormatter.format(stockPrice))

            typeNameEditText.text = presenter.getTypeName(typeId)
            // Name, price and barcode are written only when non-empty, so the cleared values stay
            // otherwise.
            if (name != null && name != "") {
                productNameEditText.setText(name)
            }
            if (price != null && price != "") {
                priceEditText.setText(price)
            }
            // The this@ qualifier is needed because inside run the receiver is the entity, not the
            // fragment.
            this@ClothesProductEditFragmentKT.oldQty = StringUtil.parseDouble(qty)
            this@ClothesProductEditFragmentKT.oldStockPrice = StringUtil.parseDouble(stockPrice)
            if (!TextUtils.isEmpty(code)) {
                barCodeEdittext.setText(code)
            }
            // A price type that parses to 1 shows the temporary price label, and anything else
            // shows the normal one; the raw type is kept as the tag so validateAndFill can save it
            // unchanged.
            priceTextView.text =
                if (1 == CommonUtil.parseInt(productType)) {
                    RootApplication.getAppContext().getString(com.ixsalia.rhodolite.R.string.pos_product_dialog_temp_price)
                } else {
                    RootApplication.getAppContext().getString(R.string.pos_product_dialog_price)
                }
            priceTextView.setTag(productType)
            // Focus is set again here after the fields are filled, because the choice between name
            // and price depends on the entity's name.
            focusByWhereToShow(whereToShow)

            // With more than one matching product the presenter shows a list, and the array is
            // cleared so a later fill does not show it again.
            getArrProducts()?.let {
                if (it.size > 1) {
                    presenter.showProductList(it)
                    setArrProducts(null)
                }
            }
        }
    }

    /**
     * The add-type dialog is built once; a new type tells the host listener and becomes the
     * selected type at once.
     */
    private fun showAddTypeDialog() {
        if (typeDialog == null) {
            typeDialog = ProductTypeDialog(mActivity).apply {
                setOnTypeChangeListener(object : ProductTypeDialog.OnTypeChangeListener {
                    override fun onTypeAdded(
                        flag: Boolean,
                        sId: String,
                        sTypeName: String,
                        success: Boolean,
                    ) {
                        productEditListener?.hasCreateProductType()
                        typeId = sId
                        typeNameEditText.text = sTypeName
                    }

                    override fun onTypeUpdated(
                        success: Boolean,
                        sId: String,
                        sTypeName: String,
                        flag: Boolean,
                    ) {
                    }

                    override fun onTypeDeleted(
                        flag: Boolean,
                        sId: String,
                        sTypeName: String,
                    ) {
                    }
                })
            }
        }
        typeDialog!!.show(null, null, "", true)
    }

    /**
     * 显示取消提示对话框
     */
    private fun showNoHintDialog() {
        // The cancel button carries the "do not hint" text, so NoHintDialogListener.onCancel turns
        // the barcode hint off for good.
        PosConfirmDialog(
            mActivity,
            1,
            NoHintDialogListener(),
        ).run {
            setTitleText(getString(com.ixsalia.rhodolite.R.string.backup_device_not_enough_t))
            setMessageTextAndSize(getString(com.ixsalia.rhodolite.R.string.pos_product_create_hint_barcode), 18f)
            setConfirmButtonText(getString(com.ixsalia.eleme.R.string.pos_confirm))
            setCancelButtonText(getString(com.ixsalia.rhodolite.R.string.pos_not_hint))
            show()
        }
    }

    /**
     * Hides the keyboard, measures the type field on screen, and opens the type list next to it.
     */
    private fun showTypePopup() {
        CommonUtil.hideKeyboard(mActivity, activity!!.currentFocus)
        val location = Rect()
        typeNameEditText.getGlobalVisibleRect(location)

        if (typePopup == null) {
            val view = View.inflate(mActivity, com.ixsalia.rhodolite.R.layout.producttype_window, null)
            view.findViewById<View>(com.ixsalia.eleme.R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    TrackViewHelper.trackViewOnClick(v)
                    typePopup!!.dismiss()
                }
            })
            // -2 is WRAP_CONTENT for both sizes, and true makes the popup focusable; it gets a
            // transparent ColorDrawable background.
            typePopup = PopupWindow(view, -2, -2, true)
            typePopup!!.apply {
                setBackgroundDrawable(ColorDrawable(0))
                animationStyle = com.ixsalia.eleme.R.style.PopupAnimation
            }
        }
        val lvType = typePopup!!.contentView.findViewById<View>(com.ixsalia.rhodolite.R.id.lvType) as ListView
        // The click handler is set again on every show; it maps the clicked position into
        // productTypeList, which createTypeAdapter below replaces before any click can happen.
        lvType.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                arg0: AdapterView<*>,
                arg1: View,
                arg2: Int,
                arg3: Long,
            ) {
                TrackViewHelper.trackViewOnClick(arg0, arg1, arg2)
                productTypeList[arg2].run {
                    typeNameEditText.text = get("name")
                    typeId = get("id")
                }
                typePopup!!.dismiss()
            }
        }
        // The adapter is rebuilt on every show, so newly added types appear. More than 5 types
        // fixes the list at 240dp and lets it scroll; otherwise the list wraps its content.
        val adapter = createTypeAdapter()
        if (adapter.count > 5) {
            lvType.layoutParams.height = DisplayUtil.dip2pxInt(mActivity!!, 240)
        } else {
            lvType.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        lvType.adapter = adapter
        // Gravity 0 places the popup by absolute coordinates: 96dp right of the field's left edge
        // and 5dp above its bottom.
        typePopup!!.showAtLocation(
            typeNameEditText,
            0,
            location.left + DisplayUtil.dip2px(mActivity!!, 96f),
            location.bottom - DisplayUtil.dip2px(mActivity!!, 5f),
        )
    }

    /**
     * 更新进货价格可见状态
     */
    private fun updateStockPriceVisibility() {
        llStockPrice.visibility =
            if (m_bHasStockPricePermission) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Fails at once if the host activity does not implement the listener interface, rather than
     * failing later when a type is added.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBaseProductEditFragmentListener) {
            this.productEditListener = context
        } else {
            throw RuntimeException(
                context.toString() + " must implement OnBaseProductEditFragmentListener",
            )
        }
    }

    /**
     * The arguments must hold the entity; without them productDEntity stays uninitialized, and
     * fillFields throws when it reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            productDEntity = getSerializable(productDialogEntityKey) as ProductDialogEntity
            m_IsCreate = getBoolean(isCreateKey)
            nShowWhere = productDEntity.getnShowWhere()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The order matters: the presenter must exist before fillFields calls getTypeName, and
        // findViews must run before the visibility, listener and filter setup.
        m_dialogView = inflater.inflate(com.ixsalia.rhodolite.R.layout.fragment_clothes_product_edit, container, false)
        mActivity = activity
        presenter = ProductEditDialogPresenterImpl(activity, this)
        initPermission()
        findViews()
        updateStockPriceVisibility()
        bindListeners()
        setInputFilters()
        focusByWhereToShow(nShowWhere)
        fillFields()

        return m_dialogView
    }

    override fun onDestroy() {
        // Removes this screen's listener from the shared ProductSyncHelper.
        ProductSyncHelper.getInstance(mActivity).setListener(null)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The host listener is dropped on detach, and the ?. call in onTypeAdded skips it afterwards.
     */
    override fun onDetach() {
        super.onDetach()
        productEditListener = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The size selector is set up only once the fragment's view exists.
        requireView().findViewById<ClothesMultiSizeView>(com.ixsalia.rhodolite.R.id.v_clothes_selector).run {
            initView()
        }
    }

    /**
     * Checks in order: name, price, stock price, then barcode characters. The first failure shows
     * a toast, focuses that field and returns false without touching the entity. A price below the
     * stock price, such as 50 against 80, only shows a warning and saving continues.
     */
    private fun validateAndFill(
        productEntity: ProductDialogEntity,
        saveCallback: OnProductSaveListener,
    ): Boolean {
        // The tag comes from fillFields; a null price type becomes the string "null" through
        // Kotlin's nullable toString.
        val sProductType = priceTextView.getTag().toString()
        val sProductBarcode = barCodeEdittext.getText().toString().trim { it <= ' ' }
        val sProductPrice = priceEditText.getText().toString().trim { it <= ' ' }
        val sStockPrice = stockPriceEditText.getText().toString().trim { it <= ' ' }
        val sProductName = productNameEditText.getText().toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(sProductName)) {
            CommonUtil.showToast(R.string.pos_product_productname_not_null)
            focusAndSelect(productNameEditText)
            return false
        }
        if (TextUtils.isEmpty(sProductPrice)) {
            if (1 == CommonUtil.parseInt(sProductType)) {
                CommonUtil.showToast(com.ixsalia.rhodolite.R.string.pos_product_temp_productprice_not_null)
            } else {
                CommonUtil.showToast(R.string.pos_product_productprice_not_null)
            }
            focusAndSelect(priceEditText)
            return false
        }
        if (TextUtils.isEmpty(sStockPrice)) {
            CommonUtil.showToast(R.string.pos_product_product_stock_price_not_null)
            focusAndSelect(stockPriceEditText)
            return false
        }
        if (CommonUtil.compareNumber(sProductPrice, sStockPrice) < 0) {
            CommonUtil.showToast(R.string.pos_product_product_sales_price_can_not_lower_than_stock_price)
        }
        if (StringUtil.containsIllegalChar(sProductBarcode)) {
            CommonUtil.showToast(com.ixsalia.rhodolite.R.string.pos_product_barcode_name_error)
            focusAndSelect(barCodeEdittext)
            return false
        }

        // The entity is written only after every check has passed.
        productEntity.sProductID(productId)
            .type(typeId)
            .oldQty(oldQty)
            .oldStockPrice(oldStockPrice)
            .sProductName(sProductName)
            .sPrice(sProductPrice)
            .sBarcode(sProductBarcode)
            .fStockPrice(sStockPrice)
            .priceType(sProductType)

        return true
    }

    /**
     * Focuses the field and puts the cursor at the start of the text without selecting it.
     */
    private fun focusAndSelect(editText: EditText) {
        editText.requestFocus()
        editText.setSelection(0)
    }

    companion object {
        /**
         * Bundle keys that onCreate reads for the entity and the create flag.
         */
        private const val productDialogEntityKey = "ARG_PARAM_PRODUCTDIALOG_ENTITY"
        private const val isCreateKey = "ARG_PARAM_IS_CREATE"
    }

    /**
     * In new-product mode, focus goes to the name if the entity has none and to the price
     * otherwise. In both barcode modes it goes to the barcode field. Both barcode and new-product
     * modes enable barcode search; the two price modes select the whole price and turn barcode
     * search off.
     */
    private fun focusByWhereToShow(whereToShow: Int) {
        when (whereToShow) {
            MODE_NEW_PRODUCT -> {
                if (TextUtils.isEmpty(productDEntity.getsProductName())) {
                    productNameEditText.requestFocus()
                } else {
                    priceEditText.requestFocus()
                }
                m_bBarcodeAddFlag = true
            }

            MODE_BARCODE_SCAN, MODE_BARCODE_NEW -> {
                m_bBarcodeAddFlag = true
                barCodeEdittext.requestFocus()
            }

            MODE_PRICE_SELECT -> {
                m_bBarcodeAddFlag = false
                priceEditText.requestFocus()
                priceEditText.selectAll()
            }

            MODE_PRICE_SELECT_ALT -> {
                m_bBarcodeAddFlag = false
                priceEditText.requestFocus()
                priceEditText.selectAll()
            }
        }
    }

    /**
     * Called with a found product name: fills it, moves focus to the price and toggles the soft
     * keyboard with HIDE_NOT_ALWAYS.
     */
    override fun setProductName(productName: String) {
        productNameEditText.setText(productName)
        priceEditText.requestFocus()
        val imm =
            priceEditText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.toggleSoftInput(0, android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun fillProductEntity(
        productDialogEntity: ProductDialogEntity,
        saveCallback: OnProductSaveListener,
    ): Boolean {
        return validateAndFill(productDialogEntity, saveCallback)
    }

    /**
     * The stock price is reset to "0", not to blank, so it passes the empty check unless the user
     * clears it.
     */
    override fun clearInput() {
        barCodeEdittext.setText("")
        productNameEditText.setText("")
        priceEditText.setText("")
        stockPriceEditText.setText("0")
    }

    /**
     * Shows the hint only while the fragment is added, since the dialog needs a live activity.
     */
    override fun showCreateBarcodeHint() {
        if (isAdded) {
            showNoHintDialog()
        }
    }
}
