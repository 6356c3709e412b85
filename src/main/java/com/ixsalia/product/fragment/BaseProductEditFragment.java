/*
 * Shows and edits one product record in a form and turns the user's input into a product entity.
 * onCreate reads the entity and the create flag from the arguments. onCreateView then loads
 * settings, binds views, sets their visibility, attaches listeners and input filters, fills the
 * fields from the entity and adds the watchers that link stock price, quantity and batch amount.
 * Callers use checkProduct to check the input in a fixed order and copy it into their own entity.
 * Scale fields (scale code, PLU, hot key) appear when the scale checkbox is on, are auto-filled
 * from the presenter, and are checked for clashes with other products. The host activity must
 * implement AutoCreateListener.
 */
package com.ixsalia.product.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.product.ui.BarcodeSearchPresenter;
import com.ixsalia.product.ui2.CheckProductView;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.ProductTypeDialog;
import com.ixsalia.product.BarcodeService;
import com.ixsalia.product.listener.ActionCallback;
import com.ixsalia.product.listener.AutoCreateListener;
import com.ixsalia.rhodolite.R;
import com.ixsalia.config.AppSettings;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.DisplayUtil;
import com.ixsalia.util.filter.DecimalInputFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements CheckProductView so BarcodeSearchPresenter can push results back (showMessage, reset,
 * finishEdit), and handles clicks on the price-type label itself.
 */
public class BaseProductEditFragment extends FragmentRoot implements CheckProductView, View.OnClickListener {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM_PRODUCTDIALOG_ENTITY = "ARG_PARAM_PRODUCTDIALOG_ENTITY";
    private static final String ARG_PARAM_IS_CREATE = "ARG_PARAM_IS_CREATE";

    private View rootView;
    private ScanClearEditText barcodeEdit;
    private View generateBarcodeButton;
    private TextView typeText;
    private View addTypeButton;
    private EditText stockPriceEdit;
    private EditText vipPriceEdit;
    private EditText nameEdit;
    private EditText qtyEdit;
    private TextView priceTypeText;

    private EditText priceEdit;
    private ImageCheckBox scaleSendCheckBox;
    private EditText scaleCodeEdit;
    private EditText pluEdit;
    private EditText hotKeyEdit;
    private RelativeLayout priceGroup;//售价输入区
    private LinearLayout stockPriceLayout;//进货价
    private RelativeLayout stockGroup;//库存管理
    private EditText guaranteePeriodEdit;
    private EditText productSpecificationEdit;
    private EditText productOriginEdit;
    private EditText ingredientDescriptionEdit;
    /**
     * Read once per view creation in loadConfig; it decides whether the quantity, stock price and
     * batch rows show and whether validateAndSave runs the quantity checks.
     */
    private boolean stockManageEnabled;
    /**
     * From configuration; when false, validateAndSave skips every scale check and passes the scale
     * fields through as typed.
     */
    private boolean scaleEnabled;
    /**
     * Copied from the entity in onCreate and passed to applyShowWhere to choose focus, barcode
     * mode and stock-group visibility.
     */
    private int showWhere;
    private boolean vipPriceHidden;
    private BarcodeSearchPresenter productCodeHelper;
    private AutoCreateListener listener;
    /**
     * Quantity and stock price as loaded from the entity; they go back to the caller unchanged in
     * validateAndSave so the saved values can be compared with the starting ones.
     */
    private double oldQty = 0.00;
    private double oldStockPrice = 0.00;
    private String productId;
    /**
     * Set only by applyShowWhere; the barcode field's Enter handler searches only while this is
     * true.
     */
    private boolean barcodeMode;
    /**
     * Category id sent on save; changed by a pick in the type popup or by a new category from
     * ProductTypeDialog.
     */
    private String productType;
    private PopupWindow pricePopup;
    private boolean isCreate;
    private LinearLayout scaleCodeLayout, pluLayout, hotKeyLayout;
    private ProductDialogEntity productEntity;
    private PopupWindow typePopup;
    /**
     * Reloaded from the database each time the type popup opens; the adapter and the item-click
     * handler both index into it by position.
     */
    private ArrayList<HashMap<String, String>> typeList;
    private LinearLayout batchAmountLayout;
    private EditText batchAmountEdit;
    private ProductTypeDialog productTypeDialog;
    private Activity activity;
    private ConfirmDialog hotKeyDialog;
    private LinearLayout qtyLayout;
    private LinearLayout vipPriceLayout;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AutoCreateListener)
            listener = (AutoCreateListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnBaseProductEditFragmentListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that fire after detach skip the host; every use of listener checks
        // for null first.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views must be bound before visibility, listeners and filters touch
        // them. fillFromEntity runs after applyShowWhere and calls it again, so focus and
        // selection land on filled text. Watchers are added last so the setText calls during
        // filling do not recompute the batch amount.
        rootView = inflater.inflate(R.layout.fragment_base_product_edit, container, false);
        activity = getActivity();
        productCodeHelper = new BarcodeSearchPresenter(getActivity(), this);
        loadConfig();
        bindViews();
        updateVisibility();
        bindListeners();
        applyInputFilters();
        applyShowWhere(showWhere);
        fillFromEntity();
        addPriceWatchers();
        return rootView;
    }

    /**
     * The stock-management flag comes from preferences and the manager is closed right away. The
     * VIP-hidden and scale flags come from LQKConfiguration. All three are only read here, so a
     * setting changed later takes effect the next time the view is created.
     */
    private void loadConfig() {
        PermissionChecker permissionChecker = new PermissionChecker(RootApplication.getInstance());
        permissionChecker.checkPermission(90022);
        permissionChecker.release();

        IxsaliaPreferenceManager mPreferenceManager = new IxsaliaPreferenceManager(RootApplication.getInstance());
        stockManageEnabled = mPreferenceManager.isStockManageEnabled();
        mPreferenceManager.close();
        vipPriceHidden = LQKConfiguration.getInstance().isVipPriceHidden();
        scaleEnabled = LQKConfiguration.getInstance().isBarcodeScaleEnabled();
    }

    private void bindViews() {
        barcodeEdit = (ScanClearEditText) rootView.findViewById(R.id.et_bar_code);
        generateBarcodeButton = rootView.findViewById(R.id.btn_auto_bar_code);
        typeText = (TextView) rootView.findViewById(R.id.et_typename);
        addTypeButton = rootView.findViewById(R.id.btn_add_type);
        stockPriceLayout = rootView.findViewById(R.id.ll_product_stock_price);
        batchAmountLayout = rootView.findViewById(R.id.ll_batch_total_amount);
        stockPriceEdit = (EditText) rootView.findViewById(R.id.et_stock_price);
        vipPriceLayout = rootView.findViewById(R.id.ll_product_vip_price);
        vipPriceEdit = (EditText) rootView.findViewById(R.id.et_vip_price);
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);
        qtyLayout = rootView.findViewById(R.id.ll_product_qty);
        qtyEdit = (EditText) rootView.findViewById(R.id.et_qty);
        priceTypeText = (TextView) rootView.findViewById(R.id.tv_price);
        priceEdit = (EditText) rootView.findViewById(R.id.et_price);
        priceGroup = (RelativeLayout) rootView.findViewById(R.id.rl_group_two);
        // The whole sale-price block is hidden if the price input is hidden or price editing is
        // disabled; fillFromEntity applies the same rule again.
        priceGroup.setVisibility(AppSettings.getInstance().isPriceInputHidden() || AppSettings.getInstance().isPriceEditDisabled() ? View.GONE : View.VISIBLE);
        scaleSendCheckBox = (ImageCheckBox) rootView.findViewById(R.id.cb_scale_send);

        scaleCodeLayout = (LinearLayout) rootView.findViewById(R.id.ll_product_scale_code);
        pluLayout = (LinearLayout) rootView.findViewById(R.id.ll_product_plu);
        hotKeyLayout = (LinearLayout) rootView.findViewById(R.id.ll_product_hot_key);
        scaleCodeEdit = (EditText) rootView.findViewById(R.id.et_product_scale_code);
        pluEdit = (EditText) rootView.findViewById(R.id.et_product_plu);
        hotKeyEdit = (EditText) rootView.findViewById(R.id.et_hot_key);
        guaranteePeriodEdit = (EditText) rootView.findViewById(R.id.et_guarantee_period);

        productSpecificationEdit = (EditText) rootView.findViewById(R.id.et_product_specification);
        productOriginEdit = (EditText) rootView.findViewById(R.id.et_product_origin);
        ingredientDescriptionEdit = (EditText) rootView.findViewById(R.id.et_ingredient_description);

        batchAmountEdit = rootView.findViewById(R.id.et_batch_total_amount);
        //库存管理
        stockGroup = (RelativeLayout) rootView.findViewById(R.id.rl_group_stock);
    }

    /**
     * The quantity, stock-price and batch rows follow the stock-management preference.
     * fillFromEntity can hide them again for an entity that reports isStockManage.
     */
    private void updateVisibility() {
        qtyLayout.setVisibility(stockManageEnabled ? View.VISIBLE : View.GONE);
        stockPriceLayout.setVisibility(stockManageEnabled ? View.VISIBLE : View.GONE);
        batchAmountLayout.setVisibility(stockManageEnabled ? View.VISIBLE : View.GONE);
        vipPriceLayout.setVisibility(vipPriceHidden ? View.GONE : View.VISIBLE);
    }

    private void bindListeners() {
        priceTypeText.setOnClickListener(this);
        // Turning the scale checkbox on shows the scale-code, PLU and hot-key rows and fills any
        // empty ones. Turning it off only hides them and keeps what was typed.
        scaleSendCheckBox.setOnCheckedListener((view, flag) -> {
            setScaleVisible(flag);
            autoFillCodes(flag);
        });
        // A hardware scan ends with Enter. A trimmed barcode of at least 8 characters goes to the
        // presenter; anything shorter, for example "1234567", shows a no-result toast and moves
        // focus to the name.
        barcodeEdit.setOnEnterListener(() -> {
            if (barcodeMode) {
                // 硬件扫码获取到条码
                String barcode = barcodeEdit.getText().toString().trim();
                if (barcode.length() >= 8) {
                    productCodeHelper.searchBarcode(barcode);
                } else {
                    ToastUtil.showToast(R.string.pos_query_barcode_no_result);
                    nameEdit.requestFocus();
                }
            }
        });

        typeText.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            showTypePopup();
        });

        // Takes the stored auto-barcode counter, writes it into the barcode field and stores
        // counter + 1. For example, counter 1000 puts "1000" in the field and stores 1001.
        generateBarcodeButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            long barcode = LQKConfiguration.getInstance().getAutoBarcode();
            // At exactly 1000 a prompt is also shown, but it does not block: the barcode is still
            // filled and the counter still advances.
            if (barcode == 1000) {
                ConfirmDialog confirmDialog = new ConfirmDialog(activity, ConfirmDialog.TYPE_THREE_BUTTONS, null);
                confirmDialog.setTitleText(activity.getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
                confirmDialog.setMessageText(activity.getString(com.ixsalia.db.R.string.auto_make_barcode_message));
                confirmDialog.setConfirmText(activity.getString(com.ixsalia.db.R.string.pos_dialog_button_ok));
                confirmDialog.show();
            }
            barcodeEdit.setText(String.format("%d", barcode));
            barcode++;
            LQKConfiguration.getInstance().setAutoBarcode(barcode);
        });

        addTypeButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            showProductTypeDialog();
        });

        // When the barcode field loses focus during creation, the preference is read again each
        // time. If the query feature is on and the barcode is not empty, the presenter looks up
        // product info for it.
        barcodeEdit.addOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && isCreate) {
                boolean isSystemQueryProductInfo;
                IxsaliaPreferenceManager manager = RootApplication.getDbHelper();
                isSystemQueryProductInfo = manager.isQueryProductInfoEnabled();
                manager.close();
                if (isSystemQueryProductInfo) {
                    String barcode = barcodeEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(barcode))
                        productCodeHelper.queryProductInfo(barcode);
                }
            }
        });
    }

    /**
     * Caps the numeric fields through DecimalInputFilter. Quantity uses its own limit of 99 with a
     * scale of 3, while the price, stock-price, batch and VIP fields share 9999.
     */
    private void applyInputFilters() {
        priceEdit.setFilters(DecimalInputFilter.ofMax(9999));
        qtyEdit.setFilters(DecimalInputFilter.ofMaxAndScale(99, 3));
        stockPriceEdit.setFilters(DecimalInputFilter.ofMax(9999));
        batchAmountEdit.setFilters(DecimalInputFilter.ofMax(9999));
        vipPriceEdit.setFilters(DecimalInputFilter.ofMax(9999));
    }

    /**
     * Keeps batch amount = stock price × quantity. Each watcher acts only while its own field has
     * focus, so the setText calls they make on the other fields do not start a loop. Example:
     * stock price 2.5 and quantity 4 give a batch amount of 10 once formatted.
     */
    private void addPriceWatchers() {
        stockPriceEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while quantity is empty or zero, so the batch amount is not overwritten
                // with a zero product.
                if (stockPriceEdit.hasFocus() && !TextUtils.isEmpty(qtyEdit.getText().toString()) && ToastUtil.parseDouble(qtyEdit.getText().toString()) != 0) {
                    batchAmountEdit.setText(ToastUtil.formatNumber(getContext(), StringUtil.formatDouble(ToastUtil.parseDouble(stockPriceEdit.getText().toString()) * ToastUtil.parseDouble(qtyEdit.getText().toString())), true));
                }
            }
        });
        qtyEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (qtyEdit.hasFocus() && !TextUtils.isEmpty(stockPriceEdit.getText().toString()) && ToastUtil.parseDouble(stockPriceEdit.getText().toString()) != 0) {
                    batchAmountEdit.setText(ToastUtil.formatNumber(getContext(), StringUtil.formatDouble(ToastUtil.parseDouble(stockPriceEdit.getText().toString()) * ToastUtil.parseDouble(qtyEdit.getText().toString())), true));
                }
            }
        });
        batchAmountEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the batch amount solves for the other value. If the stock price is
                // non-zero, quantity = batch / stock price (12 / 3 → 4). Otherwise, if the
                // quantity is non-zero, stock price = batch / quantity. The zero checks keep the
                // division from using a zero divisor.
                if (batchAmountEdit.hasFocus()) {
                    if (!TextUtils.isEmpty(stockPriceEdit.getText().toString()) && ToastUtil.parseDouble(stockPriceEdit.getText().toString()) != 0) {
                        qtyEdit.setText(ToastUtil.formatNumber(getContext(), StringUtil.formatDouble(ToastUtil.parseDouble(batchAmountEdit.getText().toString()) / ToastUtil.parseDouble(stockPriceEdit.getText().toString())), true));
                    } else if (!TextUtils.isEmpty(qtyEdit.getText().toString()) && ToastUtil.parseDouble(qtyEdit.getText().toString()) != 0) {
                        Log.e("etStockPrice", StringUtil.formatDouble(ToastUtil.parseDouble(batchAmountEdit.getText().toString()) / ToastUtil.parseDouble(qtyEdit.getText().toString())));
                        stockPriceEdit.setText(ToastUtil.formatNumber(getContext(), StringUtil.formatDouble(ToastUtil.parseDouble(batchAmountEdit.getText().toString()) / ToastUtil.parseDouble(qtyEdit.getText().toString())), true));
                    }
                }
            }
        });
    }

    /**
     * reset runs first so fields from an earlier entity do not leak through. Optional text fields
     * are filled only when the entity has a non-empty value, while stock price, quantity, type and
     * the extra attributes are always written.
     */
    private void fillFromEntity() {
        reset();

        this.productId = productEntity.getsProductID();
        String productName = productEntity.getsProductName();//商品名称
        String plu = productEntity.getPlu(); //plu
        String hotKey = productEntity.getHotKey();//快捷码
        this.productType = productEntity.getType();//商品类别
        String acceptPriceStr = productEntity.getsPrice();//接受价格字符串
        String vipPrice = productEntity.getfVipPrice();//会员价格
        String acceptQtyStr = productEntity.getsQty();//库存量
        String acceptStockPriceStr = productEntity.getfStockPrice();//进货价

        final int showWhere = productEntity.getnShowWhere();//显示位置
        final String productBarcode = productEntity.getsBarcode();//条形码
        String priceType = productEntity.getPriceType();//售价类型
        String scaleCode = productEntity.getScaleCode();//获取电子秤编码
        priceGroup.setVisibility(AppSettings.getInstance().isPriceInputHidden() || AppSettings.getInstance().isPriceEditDisabled() ? View.GONE : View.VISIBLE);
        // The scale rows follow the entity's flag here; the checkbox is set to match further down.
        hotKeyLayout.setVisibility(productEntity.isBarcodeScaleOpen() ? View.VISIBLE : View.GONE);
        scaleCodeLayout.setVisibility(productEntity.isBarcodeScaleOpen() ? View.VISIBLE : View.GONE);
        pluLayout.setVisibility(productEntity.isBarcodeScaleOpen() ? View.VISIBLE : View.GONE);

        stockPriceEdit.setText(AmountFormatter.format(acceptStockPriceStr));
        typeText.setText(productCodeHelper.getTypeName(productType));


        if (productName != null && !"".equals(productName)) {
            nameEdit.setText(productName);
        }
        if (acceptPriceStr != null && !"".equals(acceptPriceStr)) {
            priceEdit.setText(acceptPriceStr);
        }
        if (!vipPriceHidden && vipPrice != null && !"".equals(vipPrice)) {
            vipPriceEdit.setText(vipPrice);
        }
        // The quantity is shown through Double's string form, so "5" appears as "5.0"; the parsed
        // value is also kept as oldQty.
        this.oldQty = StringUtil.toDouble(acceptQtyStr);
        qtyEdit.setText(String.format("%s", this.oldQty));

        this.oldStockPrice = StringUtil.toDouble(acceptStockPriceStr);


        if (!TextUtils.isEmpty(productBarcode)) {
            barcodeEdit.setText(productBarcode);
        }

        scaleSendCheckBox.setCheckedState(productEntity.isBarcodeScaleOpen());
        // A hot key that ToastUtil.isZero reports as zero stays blank instead of being shown.
        if (!TextUtils.isEmpty(hotKey) && !ToastUtil.isZero(hotKey)) {
            hotKeyEdit.setText(hotKey);
        }
        if (!TextUtils.isEmpty(scaleCode)) {
            scaleCodeEdit.setText(scaleCode);
        }
        if (!TextUtils.isEmpty(plu)) {
            pluEdit.setText(plu);
        }

        // A price type that parses to 1 shows the temporary-price label; any other value shows the
        // regular label. The raw string is kept as the tag, and validateAndSave reads it with
        // String.valueOf, so both this string and the Integer tag set by the popup work.
        priceTypeText.setText(1 == ToastUtil.parseInt(priceType) ? RootApplication.getInstance().getString(R.string.pos_product_dialog_temp_price) : RootApplication.getInstance().getString(com.ixsalia.db.R.string.pos_product_dialog_price));
        priceTypeText.setTag(priceType);


        // Called again after the fields are filled so focus requests and selectAll act on the
        // loaded text.
        applyShowWhere(showWhere);

        ArrayList<Map<String, Object>> productsResults = productEntity.getArrProducts();
        // Only a list of more than one match is handed to the presenter. It is then cleared on the
        // entity so a later fill does not show the same choice again.
        if (productsResults != null && productsResults.size() > 1) {
            productCodeHelper.onResult(productsResults);
            productEntity.setArrProducts(null);
        }
        // An entity that reports isStockManage hides all stock rows and the stock group,
        // overriding updateVisibility and applyShowWhere.
        if (productEntity.isStockManage()) {
            qtyLayout.setVisibility(View.GONE);
            stockPriceLayout.setVisibility(View.GONE);
            batchAmountLayout.setVisibility(View.GONE);
            stockGroup.setVisibility(View.GONE);
        }

        productOriginEdit.setText(productEntity.getProductOrigin());
        // Formatted with %d, so a period of 0 appears as "0" rather than blank.
        guaranteePeriodEdit.setText(String.format("%d", productEntity.getGuaranteePeriod()));
        ingredientDescriptionEdit.setText(productEntity.getIngredientDescription());
        productSpecificationEdit.setText(productEntity.getProductSpecification());
    }

    /**
     * The popup is built on first use only. The item handler and adapter are set again on every
     * show, so the category list is fresh from the database each time.
     */
    private void showTypePopup() {
        ToastUtil.hideKeyboard(activity, getActivity().getCurrentFocus());
        Rect srcRect = new Rect();
        typeText.getGlobalVisibleRect(srcRect);
        if (this.typePopup == null) {
            View popupView = View.inflate(activity, R.layout.producttype_window, null);
            popupView.findViewById(com.ixsalia.db.R.id.btn_cancel).setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                this.typePopup.dismiss();
            });
            this.typePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            this.typePopup.setBackgroundDrawable(new ColorDrawable(0));
            this.typePopup.setAnimationStyle(com.ixsalia.db.R.style.PopupAnimation);
        }
        ListView typeListView = (ListView) this.typePopup.getContentView().findViewById(R.id.lvType);
        typeListView.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            HashMap<String, String> entry = BaseProductEditFragment.this.typeList.get(position);
            BaseProductEditFragment.this.typeText.setText(entry.get("name"));
            BaseProductEditFragment.this.productType = entry.get("id");
            BaseProductEditFragment.this.typePopup.dismiss();
        });
        ListAdapter typeAdapter = createTypeAdapter();
        // More than 5 categories cap the list at 240dp so it scrolls; 5 or fewer let it wrap its
        // content.
        if (typeAdapter.getCount() > 5) {
            typeListView.getLayoutParams().height = DisplayUtil.dpToPx(activity, 240.0F);
        } else {
            typeListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        typeListView.setAdapter(typeAdapter);

        // Places the popup 96dp right of the type field's left edge and 5dp above its bottom edge,
        // in screen coordinates taken from getGlobalVisibleRect.
        this.typePopup.showAtLocation(BaseProductEditFragment.this.typeText, Gravity.NO_GRAVITY, srcRect.left + DisplayUtil.dpToPx(activity, 96.0F), srcRect.bottom - DisplayUtil.dpToPx(activity, 5.0F));
    }

    /**
     * Fills typeList as a side effect and closes the DAO before building the adapter. Each row is
     * a 48dp-high centred TextView showing the entry's "name", and item ids are just positions.
     */
    private ListAdapter createTypeAdapter() {
        ProductTypeDao productTypeDao = new ProductTypeDao(activity);
        typeList = productTypeDao.queryTypeList(true, false, true);
        productTypeDao.close();
        int buttonHeight = DisplayUtil.dpToPx(activity, 48.0F);

        return new BaseAdapter() {
            @Override
            public int getCount() {
                return BaseProductEditFragment.this.typeList.size();
            }

            @Override
            public Object getItem(int position) {
                return BaseProductEditFragment.this.typeList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses recycled rows and only rebinds the text and the position tag.
                if (convertView == null) {
                    convertView = createItemView();
                }
                convertView.setTag(position);
                ((TextView) convertView).setText(BaseProductEditFragment.this.typeList.get(position).get("name"));
                return convertView;
            }

            private TextView createItemView() {
                TextView textView = new TextView(activity);
                textView.setHeight(buttonHeight);
                textView.setTextSize(20.0F);
                textView.setTextColor(-10790053);
                textView.setBackgroundResource(com.ixsalia.db.R.drawable.setting_button_selector_white);
                textView.setGravity(Gravity.CENTER);
                return textView;
            }
        };
    }

    /**
     * The only way shown to pass the entity and the create flag. onCreate reads them back from the
     * Bundle, and fillFromEntity needs the entity to be present.
     */
    public static BaseProductEditFragment newInstance(ProductDialogEntity dialogEntity, boolean isCreate) {
        BaseProductEditFragment baseProductEditFragment = new BaseProductEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_PARAM_PRODUCTDIALOG_ENTITY, dialogEntity);
        bundle.putSerializable(ARG_PARAM_IS_CREATE, isCreate);
        baseProductEditFragment.setArguments(bundle);
        return baseProductEditFragment;
    }

    /**
     * The dialog is created once and reused. A newly created category is reported to the host and
     * becomes the current selection; updates and deletions are ignored here.
     */
    private void showProductTypeDialog() {
        if (productTypeDialog == null) {
            productTypeDialog = new ProductTypeDialog(activity);
            productTypeDialog.setOnTypeChangeListener(new ProductTypeDialog.OnTypeChangeListener() {
                @Override
                public void onCreated(boolean createResult, String categoryId, String categoryNmae, boolean isStockManagementOpened) {
                    if (listener != null) {
                        listener.hasCreateProductType();
                    }
                    productType = categoryId;
                    typeText.setText(categoryNmae);
                }

                @Override
                public void onUpdated(boolean updateResult, String categoryId, String categoryNmae, boolean isStockManagementOpened) {

                }

                @Override
                public void onDeleted(boolean deleteResult, String categoryId, String categoryName) {

                }
            });
        }
        // Called on each open to set up the dialog with these arguments before it is shown.
        productTypeDialog.setData(null, null, "", true);
    }

    @Override
    public void finishEdit() {
        if (isAdded()) {
            showHotKeyPrompt();
        }
    }

    /**
     * 创建商品条码提示，选择不提示后不再显示
     */
    private void showHotKeyPrompt() {
        ConfirmDialog hotKeyCodePrompt = new ConfirmDialog(activity, ConfirmDialog.TYPE_TWO_BUTTONS, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                //不提示
                IxsaliaPreferenceManager manager = RootApplication.getDbHelper();
                manager.setShowBarcodeHint(false);
                manager.close();
            }

            @Override
            public void onConfirm() {
                //确定
            }

            @Override
            public void onClose() {

            }
        });
        hotKeyCodePrompt.setTitleText(getString(R.string.backup_device_not_enough_t));
        hotKeyCodePrompt.setMessageWithTextSize(getString(R.string.pos_product_create_hint_barcode), 18);
        hotKeyCodePrompt.setConfirmButtonText(getString(com.ixsalia.db.R.string.pos_confirm));
        hotKeyCodePrompt.setCancelText(getString(R.string.pos_not_hint));
        hotKeyCodePrompt.show();
    }

    @Override
    public boolean checkProduct(ProductDialogEntity productDialogEntity, ActionCallback actionCallback) {
        return validateAndSave(productDialogEntity, actionCallback);
    }

    @Override
    public void reset() {
        barcodeEdit.setText("");
        nameEdit.setText("");
        priceEdit.setText("");
        vipPriceEdit.setText("");
        hotKeyEdit.setText("");
        pluEdit.setText("");
        scaleCodeEdit.setText("");
        scaleSendCheckBox.setChecked(false);
    }

    @Override
    public void showMessage(String message) {
        nameEdit.setText(message);
        priceEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) priceEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Id of the product that already uses the entered hot key. validateAndSave sets it before
     * opening the conflict dialog, whose confirm handler reads it, so the dialog built once always
     * acts on the latest conflict.
     */
    private long existingHotKeyProductId;

    /**
     * Checks run in order: name, price, stock price, quantity with batch amount, barcode
     * characters, stock rules and then scale rules. The first failure shows a toast, focuses the
     * field with the cursor at 0 and returns false before the entity is touched. Past those checks
     * the entity is always filled.
     */
    private boolean validateAndSave(ProductDialogEntity productDialogEntity, ActionCallback actionCallback) {
        final boolean result;
        String priceType = String.valueOf(priceTypeText.getTag());
        String stockBarcode = barcodeEdit.getText().toString().trim();
        String plu = pluEdit.getText().toString().trim();
        String scaleCode = scaleCodeEdit.getText().toString().trim();
        String quantity = qtyEdit.getText().toString().trim();
        String hotKey = hotKeyEdit.getText().toString().trim();
        String price = priceEdit.getText().toString().trim();
        String acceptStockPrice = stockPriceEdit.getText().toString().trim();
        String acceptProductName = nameEdit.getText().toString().trim();
        String vipPrice = vipPriceEdit.getText().toString().trim();
        String guaranteePeriod = guaranteePeriodEdit.getText().toString().trim();//质保期
        String productSpecification = productSpecificationEdit.getText().toString().trim();//商品规格
        String productOrigin = productOriginEdit.getText().toString().trim();//商品产地
        String ingredientDescription = ingredientDescriptionEdit.getText().toString().trim();//原料说明
        String batchAmount = batchAmountEdit.getText().toString().trim();//批次总金额
        boolean isBarcodeScaleOpen = scaleSendCheckBox.isChecked() ? true : false;//是否扫码秤
        //校验商品名称
        if (TextUtils.isEmpty(acceptProductName)) {
            ToastUtil.showToast(com.ixsalia.db.R.string.pos_product_productname_not_null);
            nameEdit.requestFocus();
            nameEdit.setSelection(0);
            return false;
        }
        //校验商品价格
        if (TextUtils.isEmpty(price)) {
            // The empty-price message depends on the price type: type 1 gets the temporary-price
            // wording.
            ToastUtil.showToast(ToastUtil.parseInt(priceType) == 1 ? R.string.pos_product_temp_productprice_not_null : com.ixsalia.db.R.string.pos_product_productprice_not_null);
            priceEdit.requestFocus();
            priceEdit.setSelection(0);
            return false;
        }
        //校验进货价格
        if (TextUtils.isEmpty(acceptStockPrice)) {
            ToastUtil.showToast(com.ixsalia.db.R.string.pos_product_product_stock_price_not_null);
            stockPriceEdit.requestFocus();
            stockPriceEdit.setSelection(0);
            return false;
        } else if (TextUtils.isEmpty(quantity) && !TextUtils.isEmpty(batchAmount) && !TextUtils.isEmpty(acceptStockPrice)) {
            ToastUtil.showToast(com.ixsalia.db.R.string.pos_product_product_stock_qty_not_null);
            qtyEdit.requestFocus();
            qtyEdit.setSelection(0);
            return false;
        } else if (ToastUtil.compareAmount(price, acceptStockPrice) < 0) {
            ToastUtil.showToast(com.ixsalia.db.R.string.pos_product_product_sales_price_can_not_lower_than_stock_price);
        }

        //校验商品条码
        if (StringUtil.hasIllegalChars(stockBarcode)) {
            ToastUtil.showToast(R.string.pos_product_barcode_name_error);
            barcodeEdit.requestFocus();
            barcodeEdit.setSelection(0);
            return false;
        } else if (stockManageEnabled) {
            if (!ToastUtil.isNumeric(quantity)) {
                ToastUtil.showToast(R.string.pos_product_qty_input_error);
                qtyEdit.requestFocus();
                qtyEdit.setSelection(0);
                return false;
            }

            if (TextUtils.isEmpty(quantity)) {
                ToastUtil.showToast(com.ixsalia.db.R.string.pos_product_productqty_not_null);
                qtyEdit.requestFocus();
                qtyEdit.setSelection(0);
                return false;
            }

            // A negative quantity is refused unless the configuration allows negative stock.
            if (ToastUtil.isNegative(quantity) && !LQKConfiguration.getInstance().isNegativeStockAllowed()) {
                ToastUtil.showToast(R.string.pos_product_qty_not_allow_negative);
                qtyEdit.requestFocus();
                qtyEdit.setSelection(0);
                return false;
            }
        }

        // An empty VIP price falls back to the sale price, so price "12" with a blank VIP field
        // saves a VIP price of "12".
        if (TextUtils.isEmpty(vipPrice)) {
            vipPrice = price;
        }
        if (scaleEnabled) {
            // With the scale box checked, the scale code must be non-empty, non-zero and at most 5
            // characters ("123456" fails). The hot key must not be zero and the PLU must be
            // present and unused by any other product.
            if (isBarcodeScaleOpen) {
                //判断电子秤编码
                if (TextUtils.isEmpty(scaleCode)) {
                    ToastUtil.showToast(R.string.pos_barcode_scale_code_not_null);
                    scaleCodeEdit.requestFocus();
                    scaleCodeEdit.setSelection(0);
                    return false;
                } else if (ToastUtil.isZero(scaleCode)) {
                    ToastUtil.showToast(R.string.pos_product_not_zero);
                    scaleCodeEdit.requestFocus();
                    scaleCodeEdit.setSelection(0);
                    return false;
                } else if (scaleCode.length() > 5) {
                    //电子秤编码不能超过5位
                    ToastUtil.showToast(R.string.pos_barcode_scale_code_not_allow_than_five_num_place);
                    scaleCodeEdit.requestFocus();
                    scaleCodeEdit.setSelection(0);
                    return false;
                } else if (ToastUtil.isZeroNumber(hotKey, true)) {
                    ToastUtil.showToast(R.string.pos_hot_key_not_zero);
                    hotKeyEdit.setText("");
                    hotKeyEdit.requestFocus();
                    hotKeyEdit.setSelection(0);
                    return false;
                } else if (TextUtils.isEmpty(plu)) {
                    ToastUtil.showToast(R.string.pos_barcode_scale_plu_not_null);
                    pluEdit.requestFocus();
                    pluEdit.setSelection(0);
                    return false;
                }
                ProductExtModel productExtModelExt = new ProductExtModel(activity);
                // productId is passed so the product being edited does not count as a clash with
                // its own PLU.
                if (productExtModelExt.isPluExist(plu, productId)) {
                    ToastUtil.showToast(R.string.pos_product_exit_plu);
                    productExtModelExt.close();
                    pluEdit.requestFocus();
                    pluEdit.setSelection(0);
                    return false;
                }
                productExtModelExt.close();
                long hotKeyProductId;//已使用该快捷码的商品
                productExtModelExt = new ProductExtModel(activity);
                // When creating, no product is excluded from the hot-key search; when editing, the
                // product's own id is excluded. -1 means no product uses the key.
                if (isCreate) {
                    hotKeyProductId = productExtModelExt.findProductIdByHotKey(hotKey, null);
                } else {
                    hotKeyProductId = productExtModelExt.findProductIdByHotKey(hotKey, productId);
                }
                productExtModelExt.close();
                // On a conflict the error is shown, the other product's id is kept and the
                // overwrite dialog opens. The method still fills the entity but returns false.
                if (hotKeyProductId != -1) {
                    showError(hotKeyEdit, activity.getString(com.ixsalia.db.R.string.pos_hotKey_exist));
                    existingHotKeyProductId = hotKeyProductId;
                    showHotKeyConflictDialog(actionCallback);
                    result = false;
                } else {
                    result = true;
                }
            } else {
                // With scaling enabled but the box unchecked, the entity gets a null PLU and hot
                // key "0" whatever the fields hold.
                result = true;
                plu = null;
                hotKey = "0";
            }
        } else {
            result = true;
        }
        // Copies every field into the caller's entity through its chained setters; the guarantee
        // period text is parsed to an int.
        productDialogEntity.sProductID(productId)
                .type(productType)
                .oldQty(oldQty)
                .oldStockPrice(oldStockPrice)
                .sProductName(acceptProductName)
                .sPrice(price)
                .sBarcode(stockBarcode)
                .sQty(quantity)
                .fStockPrice(acceptStockPrice)
                .priceType(priceType)
                .sBatchTotalAmount(batchAmount)
                .barcodeScaleOpen(isBarcodeScaleOpen)
                .fVipPrice(vipPrice)
                .plu(plu)
                .scaleCode(scaleCode)
                .hotKey(hotKey)
                .ingredientDescription(ingredientDescription)
                .productSpecification(productSpecification)
                .productOrigin(productOrigin)
                .guaranteePeriod(ToastUtil.parseInt(guaranteePeriod));
        return result;
    }

    /**
     * Shows the message as a toast, highlights the field and opens the keyboard on it.
     */
    public void showError(EditText editText, String error) {
        ToastUtil.showToastText(error);
        ToastUtil.highlightError(editText);
        ToastUtil.showKeyboard(activity, editText);
    }

    /**
     * 弹出快捷码已存在的提示框
     */
    private void showHotKeyConflictDialog(ActionCallback actionCallback) {
        if (hotKeyDialog == null) {
            hotKeyDialog = new ConfirmDialog(activity, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onCancel() {
                    hotKeyDialog.dismiss();
                }

                @Override
                public void onConfirm() {
                    ProductExtModel productExtModel = new ProductExtModel(activity);
                    productExtModel.saveExtFieldsAndSync(existingHotKeyProductId + "", null, "0", 0);
                    productExtModel.close();
                    actionCallback.onComplete();
                    // Dismisses only while the fragment still has an activity.
                    if (getActivity() != null) {
                        hotKeyDialog.dismiss();
                    }
                }

                @Override
                public void onClose() {

                }
            });
            hotKeyDialog.setCancelOnTouchOutside(false);
            hotKeyDialog.setTitleText(activity.getString(com.ixsalia.db.R.string.crash_m_dialog_t));
            hotKeyDialog.setMessageText(activity.getString(R.string.pos_same_hotkey_handle));
            hotKeyDialog.setCancelText(activity.getString(R.string.pos_not_cover_other_product_hotket));
            hotKeyDialog.setConfirmButtonText(activity.getString(R.string.pos_cover_other_product_hotket));
        }
        hotKeyDialog.show();
    }

    @Override
    public void onDestroy() {
        // Clears the shared BarcodeService listener so scan results stop reaching this screen once
        // it is destroyed.
        BarcodeService.getInstance(activity).setListener((BarcodeService.ResultListener) null);
        super.onDestroy();
    }

    private void setScaleVisible(boolean flag) {
        scaleCodeLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
        pluLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
        hotKeyLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only when the box is turned on. Empty fields are filled from the presenter's
     * generators, and each generated value is reported to the host first.
     */
    private void autoFillCodes(boolean flag) {
        String hotKeyCode = hotKeyEdit.getText().toString().trim();
        String pluCode = pluEdit.getText().toString().trim();
        String scaleCode = scaleCodeEdit.getText().toString().trim();
        if (flag) {
            if (TextUtils.isEmpty(hotKeyCode)) {
                int targetHotKeyCode = productCodeHelper.autoCreateHotKey();
                if (listener != null) {
                    listener.autoCreateHotKeyResult(targetHotKeyCode);
                }
                // A generated hot key of 0 is reported but not written into the field.
                if (targetHotKeyCode != 0) {
                    hotKeyEdit.setText(String.format("%d", targetHotKeyCode));
                }
            }
            // A scale code that is empty or zero is generated again, but it is written only when
            // it fits in five digits (≤ 99999), matching the 5-character limit in validateAndSave.
            if (TextUtils.isEmpty(scaleCode) || ToastUtil.isZero(scaleCode)) {
                int autoCreateScaleCode = productCodeHelper.autoCreateScaleCode();
                if (listener != null) {
                    listener.autoCreateScaleCodeResult(autoCreateScaleCode);
                }
                if (autoCreateScaleCode <= 99999) {
                    scaleCodeEdit.setText(String.format("%d", autoCreateScaleCode));
                }

            }
            // A PLU that is empty or zero is generated again and always written.
            if (TextUtils.isEmpty(pluCode) || ToastUtil.isZero(pluCode)) {
                int autoCreatePluCode = productCodeHelper.autoCreatePlu();
                if (listener != null) {
                    listener.autoCreatePluResult(autoCreatePluCode);
                }
                pluEdit.setText(String.format("%d", autoCreatePluCode));
            }
        }
    }

    /**
     * Built once. The two buttons set the price-type tag to 1 (temporary) or 0 (regular) along
     * with the label, and validateAndSave later reads this tag. The popup shows 8dp left of the
     * clicked view's left edge and 5dp above its bottom edge.
     */
    private void showPriceTypePopup(View clickView) {
        if (pricePopup == null) {
            View popupView = View.inflate(RootApplication.getInstance(), R.layout.product_price_type_menu, null);

            Button btnTempPrice = (Button) popupView.findViewById(R.id.btn_temp_price);
            btnTempPrice.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                priceTypeText.setTag(1);
                priceTypeText.setText(R.string.pos_product_dialog_temp_price);
                pricePopup.dismiss();
            });

            Button btnPrice = (Button) popupView.findViewById(R.id.btn_price);
            btnPrice.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                priceTypeText.setTag(0);
                priceTypeText.setText(com.ixsalia.db.R.string.pos_product_dialog_price);
                pricePopup.dismiss();
            });

            pricePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pricePopup.setBackgroundDrawable(new ColorDrawable(0));
            pricePopup.setAnimationStyle(com.ixsalia.db.R.style.PopupAnimation);
        }
        Rect srcRect = new Rect();
        clickView.getGlobalVisibleRect(srcRect);
        pricePopup.showAtLocation(priceEdit, Gravity.NO_GRAVITY, srcRect.left + DisplayUtil.dpToPx(RootApplication.getInstance(), -8.0F), srcRect.bottom - DisplayUtil.dpToPx(RootApplication.getInstance(), 5.0F));
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        switch (v.getId()) {
            case R.id.tv_price:
                showPriceTypePopup(v);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productEntity = (ProductDialogEntity) getArguments().getSerializable(ARG_PARAM_PRODUCTDIALOG_ENTITY);
            isCreate = getArguments().getBoolean(ARG_PARAM_IS_CREATE);
            showWhere = productEntity.getnShowWhere();
        }
    }

    /**
     * Modes 1 and 3 focus the barcode field for scanning and show stock. Mode 2 also scans but
     * focuses the name if it is empty, otherwise the price. Modes 4 and 5 turn scanning off,
     * select the price text and hide stock. Any other value changes nothing, so barcodeMode keeps
     * its earlier value, false unless set before.
     */
    private void applyShowWhere(final int showWhere) {
        switch (showWhere) {
            case 1:
            case 3:
                barcodeMode = true;
                barcodeEdit.requestFocus();
                stockGroup.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (TextUtils.isEmpty(productEntity.getsProductName())) {
                    nameEdit.requestFocus();
                } else {
                    priceEdit.requestFocus();
                }
                barcodeMode = true;
                stockGroup.setVisibility(View.VISIBLE);
                break;
            case 4:
            case 5:
                barcodeMode = false;
                priceEdit.requestFocus();
                priceEdit.selectAll();
                stockGroup.setVisibility(View.GONE);
                break;
        }
    }
}
