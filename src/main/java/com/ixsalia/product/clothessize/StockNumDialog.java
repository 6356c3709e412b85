/*
 * Presents a top-pinned dialog for entering the quantity, price and total amount of one product in
 * a stock list, then reports the result through a StockChangeListener as an add, an update or a
 * delete. The constructor binds the views and installs text watchers that keep quantity, price and
 * amount consistent while the user types. showItem then fills the fields for one product and picks
 * which rows are shown. Unless the stock mode is nonzero in full mode, it also locks the price
 * fields and loads the cost price on a background thread before enabling Save. cancel hides the
 * keyboard and disposes any load still running, and each close path calls it.
 */
package com.ixsalia.product.clothessize;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsalia.db.R;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.DimensionUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.filter.DecimalInputFilter;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;

public class StockNumDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView saveButton;                 // 保存按钮
    private TextView cancelButton, deleteButton;
    private EditText numEdit;
    private EditText priceEdit;
    private EditText amountEdit;
    private TextView barcodeText;
    private TextView productNameText;
    /**
     * Set by showItem and passed unchanged to onAdd or onUpdate. The loaded cost price goes into
     * the price field, not into this field.
     */
    private double costPrice;                    // 商品成本价
    private StockChangeListener listener;
    private View extraRow;
    private View amountLayout;                   // 金额输入行
    /**
     * Chosen in the constructor. In compact mode the amount row stays hidden and the quantity
     * field is widened.
     */
    boolean fullMode = true;                     // 完整模式，false 时为简洁模式
    /**
     * Decides whether submit calls onUpdate or onAdd and whether the Delete button is shown.
     */
    private boolean isEditMode = false;          // 是否为编辑模式
    private ConfirmDialog costChangeDialog;
    /**
     * Subscription of the cost-price load started in showItem. It is disposed in cancel and at the
     * start of each showItem call.
     */
    private Disposable costPriceDisposable;

    public StockNumDialog(Context context, boolean fullMode) {
        super(context, R.style.pos_dialog);
        this.context = context;
        this.fullMode = fullMode;
        this.setContentView(View.inflate(context, com.ixsalia.rhodolite.R.layout.dialog_stock_manage_num, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        bindViews();
        setupListeners();
    }

    private void setupListeners() {

        // 库存模式为 0 且非本地库时，点击成本价、金额给出提示
        if (LQKConfiguration.getInstance().getStockMode() == 0 && !LQKConfiguration.getInstance().isLocalDb()) {
            amountEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    showCostPriceWarning();
                }
            });

            priceEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    showCostPriceWarning();
                }
            });
        }

        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only edits the user makes in the focused field trigger a recalculation. Text set
                // from code into an unfocused field fails this check, which stops the three
                // watchers from setting each other in a loop.
                if (priceEdit.hasFocus()) {
                    // The amount is updated only when the quantity is nonzero. For example, price
                    // 12.5 with quantity 4 gives an amount of 50 after rounding and money
                    // formatting.
                    if (!TextUtils.isEmpty(numEdit.getText().toString()) && ToastUtil.parseDouble(numEdit.getText().toString()) != 0) {
                        // 验证通过
                        amountEdit.setText(ToastUtil.formatMoney(getContext(), StringUtil.round(ToastUtil.parseDouble(priceEdit.getText().toString()
                        ) * ToastUtil.parseDouble(numEdit.getText().toString())), true));
                    }
                }
            }
        });

        numEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (numEdit.hasFocus()) {
                    // Same rule as the price watcher with the roles swapped: a nonzero price is
                    // needed before the amount is recomputed.
                    if (!TextUtils.isEmpty(priceEdit.getText().toString()) && ToastUtil.parseDouble(priceEdit.getText().toString()) != 0) {
                        // 验证通过
                        amountEdit.setText(ToastUtil.formatMoney(getContext(), StringUtil.round(ToastUtil.parseDouble(priceEdit.getText().toString()
                        ) * ToastUtil.parseDouble(numEdit.getText().toString())), true));
                    }
                }
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (amountEdit.hasFocus()) {
                    // Price takes priority. With a nonzero price the quantity is derived, so
                    // amount 50 at price 12.5 gives 4. Only when the price is empty or zero is the
                    // price derived from a nonzero quantity instead, so amount 30 over quantity 3
                    // gives 10. If both are empty or zero, nothing changes.
                    if (!TextUtils.isEmpty(priceEdit.getText().toString()) && ToastUtil.parseDouble(priceEdit.getText().toString()) != 0) {
                        // 验证通过
                        numEdit.setText(ToastUtil.formatMoney(getContext(), StringUtil.round(ToastUtil.parseDouble(amountEdit.getText().toString()
                        ) / ToastUtil.parseDouble(priceEdit.getText().toString())), true));
                    } else if (!TextUtils.isEmpty(numEdit.getText().toString()) && ToastUtil.parseDouble(numEdit.getText().toString()) != 0) {
                        // 验证通过
                        priceEdit.setText(ToastUtil.formatMoney(getContext(), StringUtil.round(
                                ToastUtil.parseDouble(amountEdit.getText().toString()) / ToastUtil.parseDouble(numEdit.getText().toString())), true));
                    }
                }
            }
        });
    }

    @Override
    public void cancel() {
        // The decor view is null if the window was never created. The keyboard is hidden before
        // closing so it does not stay on screen.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Stops a pending cost-price load so its result does not write into, or cancel, a dialog
        // that is already closed.
        if (costPriceDisposable != null) {
            costPriceDisposable.dispose();
        }
        super.cancel();
    }

    @Override
    public void onClick(View view) {
        TrackViewHelper.trackViewOnClick(view);

        switch (view.getId()) {
            case R.id.btn_cancel:
                cancel();
                break;
            case com.ixsalia.meituan.R.id.btn_save:
                submit();
                break;
            case R.id.btn_delete:
                deleteItem();
                break;
        }
    }

    private void deleteItem() {
        // The listener decides what is removed, and the dialog closes whether or not a listener is
        // set.
        if (null != listener) {
            listener.onDelete();
        }
        cancel();
    }

    private void bindViews() {
        saveButton = (TextView) findViewById(com.ixsalia.meituan.R.id.btn_save);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        deleteButton = (TextView) findViewById(R.id.btn_delete);
        numEdit = (EditText) findViewById(com.ixsalia.rhodolite.R.id.et_product_num);
        priceEdit = (EditText) findViewById(com.ixsalia.rhodolite.R.id.et_product_price);
        amountEdit = (EditText) findViewById(com.ixsalia.rhodolite.R.id.et_product_amount);
        barcodeText = (TextView) findViewById(com.ixsalia.rhodolite.R.id.tv_product_barcode);
        productNameText = (TextView) findViewById(com.ixsalia.vip.R.id.tv_product_name);
        extraRow = findViewById(com.ixsalia.rhodolite.R.id.v_second_row);
        amountLayout = findViewById(com.ixsalia.rhodolite.R.id.ll_product_amount);
        // Compact mode gives the quantity field a 450dp width, the same width showItem uses
        // whenever the amount row is hidden.
        if (!fullMode) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) numEdit.getLayoutParams();
            layoutParams.width = DimensionUtil.dip2px(getContext(), 450.0F);
            numEdit.setLayoutParams(layoutParams);
        }

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // The quantity field uses the 99/3 filter, while price and amount share the 9999/2 filter,
        // so text reaching the watchers and submit has already passed these filters.
        numEdit.setFilters(DecimalInputFilter.create( 99, 3 ));
        priceEdit.setFilters(DecimalInputFilter.create( 9999, 2 ));
        amountEdit.setFilters(DecimalInputFilter.create( 9999, 2 ));

        // 简洁模式下不显示金额行
        if (!fullMode) {
            extraRow.setVisibility(View.GONE);
            amountLayout.setVisibility(View.GONE);
        }
    }

    // 提交数量、金额改动
    private void submit() {
        double num = ToastUtil.parseDouble(numEdit.getText().toString().trim());
        double price = ToastUtil.parseDouble(priceEdit.getText().toString().trim());
        double amount = ToastUtil.parseDouble(amountEdit.getText().toString().trim());
        // A zero or negative quantity shows a toast and returns without closing, so the user can
        // correct it. Price and amount are not checked.
        if (num <= 0) {
            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_stock_mange_num_than_zero);
            return;
        }

        if (null != listener) {
            // Edit mode reports onUpdate, otherwise onAdd. Both receive the cost price given to
            // showItem, not any value typed in the price field.
            if (isEditMode) {
                listener.onUpdate(num, price, costPrice, amount);
            } else {
                listener.onAdd(num, price, costPrice, amount);
            }
        }
        cancel();
    }

    // 修改成本价警告
    public void showCostPriceWarning() {
        // The warning dialog is built once and reused on later clicks.
        if (costChangeDialog == null) {
            costChangeDialog = new ConfirmDialog(context, 3, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onDismiss() {

                }
            });
            costChangeDialog.setMessage(context.getString(R.string.change_fix_cost_price_warning));
            costChangeDialog.setButtonText(context.getString(R.string.tip_knew));
        }
        costChangeDialog.show();
    }

    // 数量页展示
    public void showItem(final String productId, String productName, double costPrice, String productBarcode,
                         String productNum, String productPrice, boolean isEditMode, int stockMode) {
        // Any earlier load is disposed first so its result cannot fill this product's price field
        // or close the dialog.
        if (costPriceDisposable != null) {
            costPriceDisposable.dispose();
        }
        this.costPrice = costPrice;
        this.isEditMode = isEditMode;
        // Amount always starts empty. Price is reformatted as money when given, and an empty
        // quantity or price leaves its field empty.
        amountEdit.setText("");
        priceEdit.setText(!TextUtils.isEmpty(productPrice) ? ToastUtil.formatMoney(getContext(), ToastUtil.parseDouble(productPrice), true) : "");
        numEdit.setText(!TextUtils.isEmpty(productNum) ? productNum : "");
        // 完整模式且库存模式为 5 时显示金额行
        if (fullMode && stockMode == 5) {
            extraRow.setVisibility(View.VISIBLE);
            amountLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) numEdit.getLayoutParams();
            layoutParams.width = DensityUtil.instance.dip2px(getContext(), 100.0F);
            numEdit.setLayoutParams(layoutParams);
        } else {
            extraRow.setVisibility(View.GONE);
            amountLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) numEdit.getLayoutParams();
            layoutParams.width = DensityUtil.instance.dip2px(getContext(), 450.0F);
            numEdit.setLayoutParams(layoutParams);
        }
        deleteButton.setVisibility(isEditMode ? View.VISIBLE : View.GONE); // 添加时不显示删除按钮

        // Tapping outside does not close the dialog. The window settings are guarded because
        // getWindow can return null.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.dialog_top);
        }

        barcodeText.setText(productBarcode);
        productNameText.setText(productName);

        // Only a nonzero configured stock mode in full mode leaves the price editable. Stock mode
        // 0 or compact mode takes the else branch.
        if (LQKConfiguration.getInstance().getStockMode() != 0 && fullMode) {
            LQKConfiguration.getInstance().getStockMode();
        } else {
            // 成本价不可编辑，读取成本价完成前禁用保存
            priceEdit.setFocusable(false);
            amountEdit.setFocusable(false);
            priceEdit.setOnClickListener(priceClickListener);
            amountEdit.setOnClickListener(priceClickListener);
            // Save stays disabled until the cost price arrives, so submit cannot run while the
            // load is pending.
            setSaveEnabled(false);
            costPriceDisposable = Observable.create((ObservableOnSubscribe<NetworkResponse3>) emitor -> {
                // A local database reads the cost price through ProductDao and wraps it in a
                // successful NetworkResponse3, so both sources share one result handler. Otherwise
                // the product id is sent to the cost-price URL.
                if (LQKConfiguration.getInstance().isLocalDb()) {
                    ProductDao productDao = new ProductDao(context);
                    double localCostPrice = productDao.getProductById(productId).getCostPrice();
                    emitor.onNext(new NetworkResponse3(true, 9, String.valueOf(localCostPrice)));
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("productId", productId);
                    NetworkRequester networkRequester = new NetworkRequester();
                    emitor.onNext(networkRequester.request(networkRequester.buildParams(params),
                            ServerConfig.Companion.getProductCostPriceUrl(), 1));
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<NetworkResponse3>) networkResponse3 -> {
                        // Runs on the main thread after the load on an io thread. On success, the
                        // formatted cost price goes into the price field and Save is enabled.
                        if (networkResponse3.isSuccess()) {
                            priceEdit.setText(ToastUtil.formatMoney(getContext(),
                                    ToastUtil.parseDouble(networkResponse3.getData()), true));
                            setSaveEnabled(true);
                        } else {
                            // A failed response and a thrown error both show the load-failure
                            // toast and close the dialog, with Save left disabled.
                            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_stock_inventory_load_data_fail);
                            cancel();
                        }
            }, throwable -> {
                        ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_stock_inventory_load_data_fail);
                        cancel();
            });
        }

        // Focus goes to the quantity with its text selected, so typing replaces it and only the
        // quantity watcher reacts.
        numEdit.requestFocus();
        numEdit.selectAll();
        show();
    }

    /**
     * showItem installs this on the locked price and amount fields. The warning dialog is created
     * on the first click, and its message and button text are set again on each click.
     */
    View.OnClickListener priceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            if (modeWarningDialog == null) {
                modeWarningDialog = new ConfirmDialog(context, 3, new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });
            }
            modeWarningDialog.setMessage(context.getString(R.string.fix_cost_price_mode_waring));
            modeWarningDialog.setButtonText(context.getString(R.string.pos_dialog_button_ok));
            modeWarningDialog.show();
        }
    };

    ConfirmDialog modeWarningDialog;

    /**
     * Save's activated state is always set to the opposite of its enabled state.
     */
    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        saveButton.setActivated(!enabled);
    }

    /**
     * Only one listener is held, and a later call replaces it.
     */
    public void setCallback(StockChangeListener listener) {
        this.listener = listener;
    }

    // 定义一个回调接口
    public interface StockChangeListener {
        /**
         * 添加
         * @param stock   数量
         * @param costPrice  成本价
         */
        public void onAdd(double stock, double price, double costPrice, double amount);

        /**
         * 更新
         * @param stock   数量
         * @param costPrice  成本价
         */
        public void onUpdate(double stock, double price, double costPrice, double amount);

        /**
         * 删除
         */
        public void onDelete();
    }
}
