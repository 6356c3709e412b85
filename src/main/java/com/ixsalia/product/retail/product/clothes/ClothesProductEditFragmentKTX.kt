/*
 * Binds a clothes product edit form to the reactive relays of a ClothesProductEditViewModel.
 * onActivityCreated wires everything: each text field pushes its text into a view model relay
 * through RxTextView, while view model streams (editableClothesProduct, editableProductSizeInfos,
 * permissions, clear, productCategories, resultInfo) write values back into the views. When auto
 * pricing is on, a cost price edit rewrites the sale price; the updatingPrice and
 * updatingCostPrice flags keep programmatic setText calls from triggering that rewrite.
 * Subscriptions added to compositeDisposable are cleared in onDestroyView. A category popup, a
 * create-category dialog, barcode fetching and a one-time guide for adding sizes complete the
 * screen.
 */
package com.ixsalia.product.retail.product.clothes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.ixsalia.barcode.BarcodeScannerActivity
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings
import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.entity.ProductPicture
import com.ixsalia.entity.ProductDialogEntity
import com.ixsalia.guideview.GuideBuilder
import com.ixsalia.guideview.component.GuideComponent
import com.ixsalia.main.view.PictureUploadViewX
import com.ixsalia.pos.AmountFormatter
import com.ixsalia.product.BarcodeFetcher
import com.ixsalia.product.ProductTypeDialog
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.FragmentRoot
import com.ixsalia.ui.dialog.ConfirmDialog
import com.ixsalia.ui.dialog.LoadingDialog
import com.ixsalia.ui.edittext.ScanClearEditText
import com.ixsalia.util.ClickEditTextListener
import com.ixsalia.util.DensityUtil
import com.ixsalia.util.StringUtil
import com.ixsalia.util.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiPredicate
import io.reactivex.functions.Consumer

/**
 * viewModel defaults to null, so the fragment can be built without arguments; in that case every
 * binding reached through viewModel?. is skipped and only the plain view setup runs.
 */
class ClothesProductEditFragmentKTX constructor(val viewModel: ClothesProductEditViewModel? = null) : FragmentRoot() {

    companion object {
        private var TAG = "ClothesEditFragmentKTX"
    }

    private lateinit var typeDialog: ProductTypeDialog
    private lateinit var typeWindow: PopupWindow
    /**
     * True while the sale price field is being written from the cost price, so the auto-price
     * listener ignores that write.
     */
    private var updatingPrice = false
    /**
     * True while a loaded product's cost is written into the cost field, so that write does not
     * recompute the sale price.
     */
    private var updatingCostPrice = false
    private var autoMakePrice = false
    /**
     * Percentage markup read from ClothesAutoSaleSettings; a value of 25 turns a cost of 80 into a
     * price of 100.
     */
    private var markupRate = 0.00

    /**
     * Provisional picture-upload id made from the current time in milliseconds. It must parse as a
     * Long at each setProductId call, and it is regenerated whenever the form is cleared.
     */
    private var requestId = System.currentTimeMillis().toString()
    /**
     * Computed once in onActivityCreated from the product value held at that moment; later product
     * emissions do not update it.
     */
    private var isRootProduct = true

    /**
     * Cleared, not disposed, in onDestroyView. A cleared CompositeDisposable still accepts new
     * subscriptions, so the same instance serves the next view.
     */
    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    /**
     * Lazy, so the first access must come after the view exists; that first access is the
     * setProductId call in onActivityCreated.
     */
    private val picUploadView: PictureUploadViewX by lazy {
        view!!.findViewById<PictureUploadViewX>(R.id.pic_upload_view_container)
    }

    /**
     * Attached to the cost field when it is made non-focusable, so a tap reports the value as
     * system-calculated instead of opening the keyboard.
     */
    private class NotModifiableClickListener : View.OnClickListener{
        override fun onClick(v: View) {
            TrackViewHelper.trackViewOnClick(v);
            ToastUtil.showToastRes(com.ixsalia.db.R.string.system_calculation_not_modifiable);
        }

    }

    /**
     * Fetches the next barcode on the io scheduler and handles the result on the main thread. Both
     * the success and error paths dismiss the loading dialog before the isAdded check, so the
     * dialog closes even after the fragment is detached.
     */
    private fun fetchBarcode() {
        val activity = this.activity ?: return;
        LoadingDialog.show(activity);
        compositeDisposable.add(BarcodeFetcher.fetchNextBarcode()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    LoadingDialog.dismiss(activity);
                    if (!isAdded) return@subscribe;

                    if (!it.isSuccess) {
                        // A failed result with no message falls back to the generic network error
                        // string.
                        ToastUtil.showToast(if (TextUtils.isEmpty(it.message)) getString(R.string.sync_fail_by_net_error) else it.message);
                        return@subscribe;
                    }
                    val barcode = it.value;


                    // This value shows an extra prompt dialog, but the barcode is still written to
                    // the field below.
                    if (barcode == 1000L) {
                        val confirmDialog = ConfirmDialog(context, 3, null);
                        confirmDialog.setTitleText(context!!.getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
                        confirmDialog.setMessageText(context!!.getString(com.ixsalia.db.R.string.auto_make_barcode_message));
                        confirmDialog.setConfirmButtonText(context!!.getString(com.ixsalia.db.R.string.pos_dialog_button_ok));
                        confirmDialog.show();
                    }

                    // Setting the text also fires the RxTextView binding on this field, so
                    // productBarcode receives the value from that binding and from the direct
                    // accept below.
                    requireView().findViewById<ScanClearEditText>(R.id.et_clothes_bar_code).setText(barcode.toString());
                    viewModel?.productBarcode?.accept(barcode.toString());
                }, {
                    LoadingDialog.dismiss(activity);
                    if (!isAdded) return@subscribe;

                    ToastUtil.showToast(if (TextUtils.isEmpty(it.message)) getString(R.string.sync_fail_by_net_error) else it.message);
                })
        );
    }

    /**
     * Applies the same decimal input limit, with the database version, to the sale, member and
     * cost price fields.
     */
    private fun setPriceInputLimits() {
        ToastUtil.limitDecimalInput(requireView().findViewById<EditText>(R.id.et_clothes_price), 10, RootApplication.dbVersion);
        ToastUtil.limitDecimalInput(requireView().findViewById<EditText>(R.id.et_clothes_vip_price), 10, RootApplication.dbVersion);
        ToastUtil.limitDecimalInput(requireView().findViewById<EditText>(R.id.et_cost_price), 10, RootApplication.dbVersion);
    }

    /**
     * Builds the category popup once per view. The list is filled later from productCategories, so
     * selections always index into the latest category list.
     */
    private fun initTypeWindow() {
        val view = View.inflate(context, R.layout.producttype_window, null);
        typeWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent drawable gives the popup a background without drawing one.
        typeWindow.setBackgroundDrawable(ColorDrawable(0x00000000));
        typeWindow.setAnimationStyle(com.ixsalia.db.R.style.PopupAnimation);
        view.findViewById<View>(com.ixsalia.db.R.id.btn_cancel).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it);
            typeWindow.dismiss()
        }

        val lvType = typeWindow.contentView.findViewById<ListView>(R.id.lvType);
        lvType.setOnItemClickListener { parent, itemView, position, _ ->
            TrackViewHelper.trackViewOnClick(parent, itemView, position);
            // The position indexes the current value of productCategories. That is the same list
            // the adapter receives, so the two stay in step.
            viewModel?.productCategories?.let { types ->
                types.value!![position].let {
                    val et_clothes_typename = requireView().findViewById<TextView>(R.id.et_clothes_typename);
                    et_clothes_typename.text = it.name;
                    viewModel.productCategory.accept(it)
                }
            }
            typeWindow.dismiss();
        }
        // The adapter starts empty, so the height check below always picks WRAP_CONTENT; the real
        // height is set once categories arrive.
        val adapter = ClothesTypeAdapter(context!!, arrayListOf<ClothesProductEditViewModel.ClothesProductType>())
        if (adapter.count > 5) {
            lvType.layoutParams.height = DensityUtil.dpToPx(context, 48 * 5);
        } else {
            lvType.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        lvType.adapter = adapter;

        viewModel?.productCategories?.subscribe(Consumer {
            adapter.replaceData(it)
            // Rows are 48dp tall, so more than five categories cap the list at 240dp and make it
            // scroll. For example, 7 categories give 240dp, while 3 give wrap content.
            lvType.layoutParams.height = if (adapter.count > 5) DensityUtil.dpToPx(lvType.context, 48 * 5) else ViewGroup.LayoutParams.WRAP_CONTENT
            lvType.requestLayout()
        })
    }

    /**
     * Reads the auto-price switch and markup rate once, then closes the settings. Changes made
     * elsewhere are only picked up when this runs again.
     */
    private fun loadPriceSettings() {
        val settings = ClothesAutoSaleSettings(requireContext());
        autoMakePrice = settings.isAutoMakePrice();
        markupRate = settings.getMarkupRate();
        settings.close();
    }

    /**
     * Opens a new create-category dialog on each call. Only onCreated acts: a successful create
     * fills the category field and pushes the new type to productCategory, as if it had been
     * picked from the popup.
     */
    private fun showTypeDialog() {
        typeDialog = ProductTypeDialog(context as Activity);
        typeDialog.setOnTypeChangeListener(object: ProductTypeDialog.OnTypeChangeListener {
            override fun onDeleted(isSuccess: Boolean, id: String, name: String) {
            }

            override fun onUpdated(isSuccess: Boolean, id: String, name: String, isSkipPosConfig: Boolean) {
            }

            override fun onCreated(isSuccess: Boolean, newType: String, typeName: String, isSkipPosConfig: Boolean) {
                if (isSuccess) {
                    val et_clothes_typename = requireView().findViewById<TextView>(R.id.et_clothes_typename);
                    et_clothes_typename.text = typeName;
                    viewModel?.productCategory?.accept(
                            ClothesProductEditViewModel.ClothesProductType(typeName, newType)
                    );
                }
            }
        });
        typeDialog.setData(null, null, "", true);
    }

    /**
     * Hides the keyboard, then anchors the popup to the category field's on-screen rectangle. The
     * popup's left edge sits 96dp right of the field's left edge and its top 5dp above the field's
     * bottom.
     */
    private fun showTypeWindow() {
        // activity!! throws if the fragment is no longer attached when the field is tapped.
        ToastUtil.hideSoftInput(context, activity!!.currentFocus);
        var rect = Rect();

        val et_clothes_typename = requireView().findViewById<TextView>(R.id.et_clothes_typename);
        et_clothes_typename.getGlobalVisibleRect(rect);

        typeWindow.showAtLocation(requireView().findViewById<TextView>(R.id.et_clothes_typename), Gravity.NO_GRAVITY, rect.left + DensityUtil.dpToPxF(context, 96.0F), rect.bottom - DensityUtil.dpToPxF(context, 5.0F));
    }

    /**
     * Spotlights the add-size button. Dismissing the guide clears the configuration flag that the
     * post callback in onActivityCreated checks, so the guide shows only until it has once been
     * dismissed.
     */
    fun showGuide(){
        val builder = GuideBuilder();
        builder.setTargetView(requireView().findViewById<TextView>(R.id.tv_multi_size_add));
        builder.setAlpha(150);
        builder.setHighlightCorner(20);
        builder.setHighlightPadding(10);
        builder.setOverlayTarget(false);
        builder.setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
            override fun onShown() {

            }

            override fun onDismiss() {
                val posConfig = LQKConfiguration.getInstance();
                posConfig.setShowMultiSizeGuide(false);
            }
        });
        builder.addComponent(GuideComponent());

        // 生成创建
        val guide = builder.createGuide();

        guide.setCheckLocation(true);

        // 显示
        guide.show(activity);
    }

    /**
     * Order matters here. Price settings load before the cost listener reads autoMakePrice, and
     * the popup is built before the category field's click handler can show it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState);

        loadPriceSettings();
        initTypeWindow();
        setPriceInputLimits();
        val tag_print_selected = requireView().findViewById<View>(R.id.tag_print_selected);
        // Tag printing starts unselected; the size stream below switches it on and pushes true to
        // tagPrint.
        tag_print_selected.isSelected = false;

        requireView().findViewById<TextView>(R.id.et_clothes_typename).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it);
            showTypeWindow();
        }

        requireView().findViewById<View>(R.id.btn_create_product_type).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it);
            showTypeDialog();
        }

        val showText = requireView().findViewById<TextView>(R.id.v_auto_make_barcode);
        // The underline tags give the auto-barcode label a link-like look.
        showText.text = Html.fromHtml("<html><u>" + getString(R.string.auto_make_text) + "</u></html>");

        requireView().findViewById<TextView>(R.id.v_auto_make_barcode).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it);
            fetchBarcode();
        }

        // Pictures are keyed to requestId until a product with a parentID arrives and replaces the
        // id.
        picUploadView.setProductId(requestId.toLong());
        viewModel?.editableClothesProduct?.apply {
            // distinctUntilChanged with isSameProduct (plain equals) drops a product equal to the
            // previous one, so re-emitting the same product does not reset the fields.
            compositeDisposable.add(distinctUntilChanged(BiPredicate<ProductDialogEntity, ProductDialogEntity> { t1, t2 -> isSameProduct(t1, t2) }).subscribe(Consumer {
                if (!it.parentID.isNullOrEmpty()) {
                    picUploadView.setProductId(it.parentID.toLong());
                }
                requireView().findViewById<ScanClearEditText>(R.id.et_clothes_bar_code).setText(it.sBarcode);
                requireView().findViewById<EditText>(R.id.et_clothes_name).setText(it.sProductName);
                requireView().findViewById<EditText>(R.id.et_clothes_price).setText(it.sPrice);
                // The flag brackets this setText, so loading a cost of 80 does not overwrite the
                // loaded sale price with an auto-computed one.
                updatingCostPrice = true;
                requireView().findViewById<EditText>(R.id.et_cost_price).setText(it.fStockPrice);
                updatingCostPrice = false;
                val et_clothes_typename = requireView().findViewById<TextView>(R.id.et_clothes_typename);
                et_clothes_typename.text = viewModel.getTypeName(it.type);
                val show_product_status = requireView().findViewById<View>(R.id.show_product_status);
                // Selected only for status 600001, the same value the status click listener below
                // sends for a selected state; any other status shows unselected.
                show_product_status.isSelected = it.productStatus == 600001;
                // If permissions holds no value yet, the member price row is left as it is; the
                // permissions subscription below also toggles it.
                viewModel.permissions.value?.let { permission ->
                    if (permission.vipPrice) {
                        requireView().findViewById<LinearLayout>(R.id.ll_vip_price).visibility = View.VISIBLE;
                        requireView().findViewById<EditText>(R.id.et_clothes_vip_price).setText(it.fVipPrice);
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.ll_vip_price).visibility = View.GONE;
                    }
                }
                requireView().findViewById<EditText>(R.id.et_ingredient_description).setText(it.ingredientDescription);
                // An empty picture list leaves the pictures already shown in place.
                if (!it.imgUrls.isEmpty()) {
                    picUploadView.setPictures(it.imgUrls);
                }
            }));
        }

        // Without camera scan support the scanner icon is hidden, so it can never be tapped.
        if (AmountFormatter.isCameraScanSupported()) {
            requireView().findViewById<ImageView>(R.id.iv_scanner_product).setOnClickListener {
                TrackViewHelper.trackViewOnClick(it);
                val intent = Intent(activity, BarcodeScannerActivity::class.java);
                intent.putExtra("ScanBarcodeType", 2);
                activity?.startActivity(intent);
            }
        } else {
            requireView().findViewById<ImageView>(R.id.iv_scanner_product).visibility = View.GONE;
        }

        // For every size, a copy is added to the selector with isAdd true unless the list holds
        // exactly one size. Three sizes each get isAdd true; a single size gets false. An empty
        // list skips the loop and takes the branch below.
        viewModel?.editableProductSizeInfos?.subscribe(Consumer {
            val isMoreThanOne = it.size != 1
            it.forEach {
                val selector = requireView().findViewById<ClothesMultiSizeView>(R.id.v_clothes_selector);
                selector.readOnly = false;
                val selector1 = requireView().findViewById<ClothesMultiSizeView>(R.id.v_clothes_selector);
                // originClothesProduct must hold a value before sizes are emitted, or this
                // throws.
                selector1.defaultPrice = viewModel.originClothesProduct.value!!.oldStockPrice;
                val selector2 = requireView().findViewById<ClothesMultiSizeView>(R.id.v_clothes_selector);
                selector2.addOne(it.copy().apply { isAdd = isMoreThanOne });

                tag_print_selected.isSelected = true;
                viewModel.tagPrint.accept(tag_print_selected.isSelected);
            }
            // No sizes: a single blank size row is added with isAdd false, the status row is
            // hidden and the add-size button is shown.
            if (it.isEmpty()) {
                requireView().findViewById<ClothesMultiSizeView>(R.id.v_clothes_selector).addOne(ClothesSizeInfo().apply { isAdd = false });

                val product_status = requireView().findViewById<LinearLayout>(R.id.ll_product_status)
                product_status.visibility = View.GONE;

                val multi_size_add = requireView().findViewById<TextView>(R.id.tv_multi_size_add)
                multi_size_add.visibility = View.VISIBLE;

                tag_print_selected.isSelected = true;
                viewModel.tagPrint.accept(tag_print_selected.isSelected);
            }
        })?.let { compositeDisposable.add(it) };

        // afterTextChangeEvents emits the field's current text on subscribe, so each relay bound
        // this way receives the initial text at once and then every later edit.
        viewModel?.productBarcode?.apply {
            com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(requireView().findViewById<ScanClearEditText>(R.id.et_clothes_bar_code)).map {
                it.editable().toString()
            }.subscribe(this);
        }

        viewModel?.productName?.apply {
            com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(requireView().findViewById<EditText>(R.id.et_clothes_name)).map {
                it.editable().toString()
            }.subscribe(this);
        }

        viewModel?.productPrice?.apply {
            com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(requireView().findViewById<EditText>(R.id.et_clothes_price)).map {
                it.editable().toString()
            }.subscribe(this);
        }

        viewModel?.productCostPrice?.apply {
            com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(requireView().findViewById<EditText>(R.id.et_cost_price)).map {
                it.editable().toString()
            }.subscribe(this);
        }

        // The same cost price field feeds both productCostPrice and productStockPrice.
        viewModel?.productStockPrice?.apply {
            com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(requireView().findViewById<EditText>(R.id.et_cost_price)).map {
                it.editable().toString()
            }.subscribe(this);
        }

        // skipInitialValue stops auto-pricing on the subscribe-time emission; only later edits can
        // change the price.
        com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(requireView().findViewById<EditText>(R.id.et_cost_price)).skipInitialValue().map {
            it.editable().toString()
        }.subscribe(Consumer {
            // Any programmatic write in progress, or auto pricing being off, leaves the sale price
            // untouched.
            if (updatingCostPrice || updatingPrice || !autoMakePrice) return@Consumer;

            val costPrice = StringUtil.parseDouble(it);
            // A cost or markup of zero or below does not compute a price.
            if (costPrice <= 0 || markupRate <= 0)
                return@Consumer;
            updatingPrice = true;

            // With a cost of 80 and a markup rate of 25, the price is 80 × 1.25 = 100.
            val price = costPrice * (1 + markupRate / 100);
            val et_clothes_price = requireView().findViewById<EditText>(R.id.et_clothes_price);
            // This write also reaches productPrice through the price field's own binding.
            et_clothes_price.setText(ToastUtil.formatPrice(price));
            val et_clothes_price1 = requireView().findViewById<EditText>(R.id.et_clothes_price);
            // Moves the cursor to the end of the formatted price.
            et_clothes_price1.setSelection(et_clothes_price1.length());
            updatingPrice = false;
        })

        viewModel?.productMemberPrice?.apply {
            com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(requireView().findViewById<EditText>(R.id.et_clothes_vip_price)).map {
                it.editable().toString()
            }.subscribe(this);
        }

        viewModel?.ingredientDescription?.apply {
            com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(requireView().findViewById<EditText>(R.id.et_ingredient_description)).map {
                it.editable().toString()
            }.subscribe(this);
        }

        // A product is a root when its parentID is null or empty, or when no product value is
        // present yet.
        isRootProduct = viewModel?.editableClothesProduct?.value?.parentID.isNullOrEmpty();
        if (!isRootProduct) {
            // For a non-root product, the cost label and editability follow the configured stock
            // price type. Type 1 locks the field and a tap shows the not-modifiable toast; types 0
            // and 3 keep it focusable; any other value leaves the field as laid out.
            when(LQKConfiguration.getInstance().getStockPriceType()){
                1 ->{
                    requireView().findViewById<TextView>(R.id.tv_cost_price).setText(com.ixsalia.db.R.string.average_cost_price_title);
                    requireView().findViewById<EditText>(R.id.et_cost_price).isFocusable = false;
                    requireView().findViewById<EditText>(R.id.et_cost_price).setOnClickListener(
                        NotModifiableClickListener()
                    );
                }
                0 ->{
                    requireView().findViewById<TextView>(R.id.tv_cost_price).text = getString(R.string.po_stockPriceTxt);
                    requireView().findViewById<EditText>(R.id.et_cost_price).isFocusable = true;
                }
                3 ->{
                    requireView().findViewById<TextView>(R.id.tv_cost_price).setText(com.ixsalia.db.R.string.average_cost_price_title);
                    requireView().findViewById<EditText>(R.id.et_cost_price).isFocusable = true;
                }
            }
        } else {
            // A root product always shows an editable cost field.
            requireView().findViewById<LinearLayout>(R.id.ll_cost_price).visibility = View.VISIBLE;
            requireView().findViewById<EditText>(R.id.et_cost_price).isFocusable = true;
            requireView().findViewById<EditText>(R.id.et_cost_price).isFocusableInTouchMode = true;
        }

        // Clearing empties every field. Each setText("") also flows through the text bindings,
        // pushing empty strings into the matching relays.
        viewModel?.clear?.subscribe(Consumer {
            requireView().findViewById<ScanClearEditText>(R.id.et_clothes_bar_code).setText("");
            requireView().findViewById<EditText>(R.id.et_clothes_name).setText("");
            requireView().findViewById<EditText>(R.id.et_clothes_price).setText("");
            requireView().findViewById<EditText>(R.id.et_clothes_vip_price).setText("");
            requireView().findViewById<EditText>(R.id.et_ingredient_description).setText("");
            requireView().findViewById<EditText>(R.id.et_cost_price).setText("");
            requireView().findViewById<ClothesMultiSizeView>(R.id.v_clothes_selector).reset();

            picUploadView.setPictures(ArrayList<ProductPicture>());

            // A new id ties pictures added after a clear to a fresh id rather than the previous
            // product's.
            requestId = System.currentTimeMillis().toString();
            picUploadView.setProductId(requestId.toLong());
        })?.let { compositeDisposable.add(it) }

        // Flips the tag print state and pushes the new state to tagPrint.
        requireView().findViewById<LinearLayout>(R.id.ll_tag_print_selected).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it);
            val tag_print_selected = requireView().findViewById<View>(R.id.tag_print_selected);
            tag_print_selected.isSelected = !tag_print_selected.isSelected;
            viewModel?.tagPrint?.accept(tag_print_selected.isSelected);
        }

        viewModel?.permissions?.subscribe(Consumer {
            if (it.vipPrice) {
                requireView().findViewById<LinearLayout>(R.id.ll_vip_price).visibility = View.VISIBLE;
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_vip_price).visibility = View.GONE;
            }
        })?.let { compositeDisposable.add(it) }

        requireView().findViewById<TextView>(R.id.tv_multi_size_add).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it);
            // A null argument adds a blank size row.
            requireView().findViewById<ClothesMultiSizeView>(R.id.v_clothes_selector).addOne(null);
        }
        // Posting defers the check until the button is laid out, so the guide can find the
        // button's on-screen position.
        requireView().findViewById<TextView>(R.id.tv_multi_size_add).post {
            val posConfig = LQKConfiguration.getInstance();
            // 判断是否需要显示引导
            if (posConfig.isShowMultiSizeGuide()) {
                showGuide();
            }
        }

        // Forwards activity results that the view model relays, so picture picking completes
        // inside picUploadView.
        viewModel?.resultInfo?.subscribe(Consumer {
            picUploadView.onActivityResult(it.requestCode, it.resultCode, it.data);
        })

        // Maps the status view's selected state to a status code: selected sends 600001,
        // unselected sends 600004.
        val addUpdateProductListener = object : ClickEditTextListener(activity, requireView().findViewById<View>(R.id.show_product_status)){
            override fun onViewClick(view: View, editText: View): Boolean {
                if (editText.isSelected) {
                    viewModel?.productStatus?.accept(600001)
                } else {
                    viewModel?.productStatus?.accept(600004)
                }
                return false
            }
        }
        requireView().findViewById<View>(R.id.show_product_status).setOnClickListener(addUpdateProductListener);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_clothes_product_edit, container, false);
    }

    /**
     * Disposes every subscription added to compositeDisposable before the view goes away.
     */
    override fun onDestroyView() {
        compositeDisposable.clear();
        super.onDestroyView()
    }

    /**
     * Equality test for distinctUntilChanged; == calls ProductDialogEntity.equals, and the result
     * is logged.
     */
    fun isSameProduct(a:ProductDialogEntity, b: ProductDialogEntity): Boolean{
        return if(a==b) {
            Log.i(TAG,"a=b")
            true
        } else {
            Log.i(TAG,"a!=b")
            false
        }
    }

    /**
     * Wraps the list passed in and mutates that same list, so replaceData changes what the popup's
     * item clicks index into.
     */
    class ClothesTypeAdapter(private val context: Context,
                             private val items: MutableList<ClothesProductEditViewModel.ClothesProductType>) : BaseAdapter() {

        /**
         * Replaces the contents in place and notifies the ListView to redraw.
         */
        fun replaceData(data: List<ClothesProductEditViewModel.ClothesProductType>) {
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }

        override fun getItem(position: Int): Any {
            return items[position];
        }

        /**
         * Item ids are positions, so they change whenever the list is replaced.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong();
        }

        override fun getCount(): Int {
            return items.size;
        }

        /**
         * A recycled convertView is always a TextView from createItemView, so the cast holds; the
         * tag records the row's current position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: createItemView();
            view.tag = position;
            val textView = view as TextView?;
            textView!!.text = items[position].name;
            return view;
        }

        /**
         * The fixed 48dp row height matches the 48 × 5 height cap set in initTypeWindow.
         */
        private fun createItemView() : TextView {
            val view = TextView(context);
            view.height = DensityUtil.dpToPxF(context, 48.0f);
            view.textSize = 20.0f;
            // An opaque gray text color in ARGB form, converted to Int for setTextColor.
            view.setTextColor(0xff5b5b5b.toInt());
            view.setBackgroundResource(com.ixsalia.db.R.drawable.setting_button_selector_white);
            view.gravity = Gravity.CENTER;
            return view;
        }
    }

    /**
     * Carries an activity result to picUploadView through resultInfo.
     */
    data class ResultInfo(val requestCode: Int, val resultCode: Int, val data: Intent?)
}
