/*
 * Shows a dialog pinned to the top of the screen for checking the stock of one SKU. showStock
 * fills in the name, quantity, reason and previous value from a ProductSku and opens the dialog,
 * and every button then goes through onClick. Saving writes the typed quantity and the chosen
 * reason index back onto that same entity and hands it to the injected CheckProductService.
 * Deleting hands the entity over the same way, and either action closes the dialog when the
 * service reports success. An entity that reports enabled opens read-only, and its save button
 * first calls resetInput to unlock editing. All pending requests share one CompositeDisposable,
 * which cancel clears.
 */
package com.ixsalia.product.checkproduct;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.ProductSku;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observables.ConnectableObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * 库存盘点Dialog
 */
public class ProductCheckDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private ProductSku stockEntity;
    private EditText qtyInput;//数量
    private TextView oldQtyText;//原数量
    private TextView reasonText;
    private TextView saveButton; //保存按钮
    private TextView deleteButton;
    private TextView cancelButton;
    private TextView nameText;
    /**
     * Full list of reason labels from the resource array. A reason's id is its index here, and the
     * entity's count field stores that index.
     */
    private String[] reasonNames;
    private PopupWindow reasonPopup;//选择理由
    /**
     * Index into reasonNames, not a position in reasonItems. It is written to the entity's count
     * field on save.
     */
    private int selectedReasonId;//理由ID
    /**
     * The reasons offered in the popup, each paired with its index in reasonNames so the id
     * survives the skipped entries. It is filled once in the constructor.
     */
    private List<Pair<String, Integer>> reasonItems = new ArrayList<>(); //理由对象数组
    /**
     * True when the save button submits. False when the entity is already enabled and the button
     * must first unlock editing through resetInput.
     */
    private boolean canEdit;
    /**
     * Holds every request the dialog subscribes to. cancel clears it so that late results don't
     * touch a closed dialog.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private CheckProductService service;

    /**
     * When no service is set, save, delete and resetInput skip all of their service calls.
     */
    public void setService(CheckProductService service) {
        this.service = service;
    }

    /**
     * Inflates the layout and places the window at the top, as wide as the screen and full height.
     * It then wires the four clickable views to onClick and builds the reason list.
     */
    public ProductCheckDialog(Context context) {
        super(context, R.style.pos_dialog);
        this.context = context;

        View viewProductCheck = View.inflate(this.context, com.ixsalia.rhodolite.R.layout.dialog_product_stock_inventory, null);
        setContentView(viewProductCheck, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Touches outside don't dismiss the dialog, so closing goes through the overridden cancel,
        // which also hides the keyboard and drops pending requests.
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setGravity(Gravity.TOP);
        window.setWindowAnimations(R.style.dialog_top);

        Display display = window.getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams lp = window.getAttributes();
        lp.width = display.getWidth();//设置宽带为手机屏幕宽度
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes((WindowManager.LayoutParams) lp);

        qtyInput = findViewById(com.ixsalia.rhodolite.R.id.et_qty);
        oldQtyText = findViewById(com.ixsalia.rhodolite.R.id.et_old_qty);
        deleteButton = findViewById(R.id.btn_delete);
        cancelButton = findViewById(R.id.btn_cancel);
        saveButton = findViewById(com.ixsalia.meituan.R.id.btn_save);
        reasonText = findViewById(com.ixsalia.rhodolite.R.id.et_reason);
        nameText = findViewById(R.id.name);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        reasonText.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        reasonNames = this.context.getResources().getStringArray(com.ixsalia.rhodolite.R.array.check_product_reason);
        for (int i = 0; i < reasonNames.length; i++) {
            // Indices 1 and 7 are left out of the popup, and the other entries keep their original
            // index. If the array is long enough, popup position 1 maps to id 2 and position 6
            // maps to id 8.
            if(i!=1 && i!=7){
                reasonItems.add(new Pair(reasonNames[i], i));
            }
        }
        bindFocusListener();
    }

    /**
     * Returns true in local mode without checking anything. Otherwise it returns false and shows a
     * toast when no network is available.
     */
    private boolean checkNetworkAvailable() {
        boolean available = true;
        if (!LQKConfiguration.getInstance().isLocalMode()) {
            //判断网络
            if (!NetworkUtil.isNetworkAvailable(context)) {
                //toast提示
                available = false;
                ToastUtil.showToast(R.string.please_check_network);
            }
        }
        return available;
    }

    /**
     * Unlocks the dialog for a new entry: the quantity is emptied, the first reason is selected
     * and canEdit becomes true. The value from queryCost for the entity's create time is shown in
     * the old-quantity field, rounded to 3 decimals.
     */
    private void resetInput() {//重置界面
        canEdit = true;
        saveButton.setClickable(false);
        saveButton.setText(R.string.pos_product_dialog_save);
        qtyInput.setEnabled(true);
        qtyInput.setText("");
        reasonText.setText(reasonNames[0]);
        selectedReasonId = 0;

        if (service != null) {

            Observable<Double> oservable = service.queryCost(stockEntity.getCreateTime());
            disposables.add(oservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Double>) cost -> {
                        oldQtyText.setText(ToastUtil.formatDecimal(cost, 3));
                    }, (Consumer<Throwable>) throwable -> {
                        throwable.printStackTrace();
                    }, () -> {
                        // Save becomes clickable again only here, in the completion callback, so
                        // it stays off while the cost query runs.
                        saveButton.setClickable(true);
                    })
            );
        }
    }

    /**
     * Save is turned off while the request runs. The empty-input path and both result callbacks
     * turn it back on.
     */
    private void save() {
        saveButton.setClickable(false);
        String qty = qtyInput.getText().toString().trim();

        if (TextUtils.isEmpty(qty)) {
            saveButton.setClickable(true);
            ToastUtil.showToast(R.string.pos_product_productqty_not_null);
            return;
        }

        // Writes the parsed quantity onto the same entity object that was passed to showStock,
        // before the service is called.
        stockEntity.setQuantity(ToastUtil.parseDouble(qty));

        if (service != null) {
            // The count field carries the reason id, and showStock reads it back as an index into
            // reasonNames.
            stockEntity.setCount(selectedReasonId);
            ConnectableObservable<Boolean> oservable = service.verify(stockEntity);
            disposables.add(
                    oservable.observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Boolean>) success -> {
                                // The dialog closes on success. The button is re-enabled either
                                // way, so a failed verify can be retried.
                                if (success) {
                                    cancel();
                                }
                                saveButton.setClickable(true);
                            }, (Consumer<Throwable>) throwable -> {
                                saveButton.setClickable(true);
                                throwable.printStackTrace();
                            }, () -> {
                            })
            );

            // A connectable source emits nothing until connect is called, so subscribing first
            // ensures this subscriber receives the result.
            oservable.connect();
        }
    }

    /**
     * Whenever the quantity field gains focus, all of its text is selected, so typing replaces it.
     */
    private void bindFocusListener() {
        qtyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                qtyInput.setSelectAllOnFocus(hasFocus);
                qtyInput.selectAll();
            }
        });
    }

    /**
     * Hides the keyboard and builds the popup only on the first call, then reuses it. On every
     * call it installs the item listener and a new adapter again, then drops the popup below the
     * reason field.
     */
    private void showReasonPopup() {
        ToastUtil.hideSoftInput(context, getCurrentFocus());
        if (reasonPopup == null) {
            View v = View.inflate(context, com.ixsalia.rhodolite.R.layout.producttype_window, null);
            v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    reasonPopup.dismiss();
                }
            });
            reasonPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            reasonPopup.setBackgroundDrawable(new ColorDrawable(0));
            reasonPopup.setAnimationStyle(R.style.PopupAnimation);
        }
        ListView lv = (ListView) reasonPopup.getContentView().findViewById(com.ixsalia.rhodolite.R.id.lvType);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TrackViewHelper.trackViewOnClick(adapterView, view, i);
                // i is a position in reasonItems, so the stored id is taken from the pair rather
                // than from i.
                Pair reason = reasonItems.get(i);
                selectedReasonId = (int) reason.second;
                reasonText.setText((String) reason.first);
                reasonPopup.dismiss();
            }
        });

        ListAdapter adapter = createReasonAdapter();
        // Rows are 48dp high, so more than five rows would exceed 5 × 48 = 240dp. The list is
        // capped at 240dp and scrolls.
        if (adapter.getCount() > 5) {
            lv.getLayoutParams().height = DensityUtil.dipToPx(context, 240);
        } else {
            lv.getLayoutParams().height = DensityUtil.dipToPx(context, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lv.setAdapter(adapter);

        reasonPopup.showAsDropDown(findViewById(com.ixsalia.rhodolite.R.id.et_reason));
    }

    /**
     * Hides the soft keyboard when the decor view exists, closes the dialog, then clears the
     * pending verify, delete or cost requests. clear, unlike dispose, lets the same container
     * accept new requests when the dialog is shown again.
     */
    @Override
    public void cancel() {
        View v = getWindow().peekDecorView();
        if (null != v) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        super.cancel();
        disposables.clear();
    }

    /**
     * Save and delete check the network first. Save then either submits or, when canEdit is false,
     * unlocks editing.
     */
    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        switch (v.getId()) {
            case R.id.btn_cancel:
                cancel();
                break;
            case com.ixsalia.meituan.R.id.btn_save:
                if (checkNetworkAvailable()) {
                    if (canEdit) {
                        save();
                    } else {
                        resetInput();
                    }
                }
                break;
            case com.ixsalia.rhodolite.R.id.et_reason:
                showReasonPopup();
                break;
            case R.id.btn_delete:
                if (checkNetworkAvailable()) {
                    deleteStock();
                }
                break;
        }
    }

    /**
     * Works like save: delete is turned off during the request, the dialog closes on success, and
     * the button is re-enabled after any result or error.
     */
    private void deleteStock() {
        deleteButton.setClickable(false);

        if (service != null) {
            ConnectableObservable<Boolean> oservable = service.delete(stockEntity);
            disposables.add(
                    oservable.observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Boolean>) success -> {
                                if (success) {
                                    cancel();
                                }
                                deleteButton.setClickable(true);
                            }, (Consumer<Throwable>) throwable -> {
                                deleteButton.setClickable(true);
                                throwable.printStackTrace();
                            }, () -> {
                            })
            );

            // Connect only after subscribing, for the same reason as in save.
            oservable.connect();
        }
    }

    /**
     * Each call builds a new adapter over reasonItems. Rows are centred text views 48dp high, and
     * recycled views are only relabelled.
     */
    private ListAdapter createReasonAdapter() {
        final int itemHeight = DensityUtil.dipToPx(context, 48);
        return new BaseAdapter() {
            private TextView createItemView() {
                TextView item = new TextView(context);
                item.setHeight(itemHeight);
                item.setTextSize(20);
                item.setTextColor(context.getResources().getColor(R.color.pos_retail_text_black));
                item.setBackgroundResource(R.drawable.setting_button_selector_white);
                item.setGravity(Gravity.CENTER);
                return item;
            }

            @Override
            public int getCount() {
                return reasonItems.size();
            }

            @Override
            public Object getItem(int pos) {
                return reasonItems.get(pos);
            }

            @Override
            public long getItemId(int pos) {
                return pos;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup group) {
                if (convertView == null)
                    convertView = createItemView();
                convertView.setTag(position);
                ((TextView) convertView).setText((String) reasonItems.get(position).first);
                return convertView;
            }
        };
    }

    /**
     * 展示盘点
     *
     * @param stockEntity 盘点对象
     */
    public void showStock(ProductSku stockEntity) {
        // Keeps a reference to this entity, which save and delete later modify and submit.
        this.stockEntity = stockEntity;

        String barcode = stockEntity.getBarcode();
        // Builds the attribute suffix. Colour Red, size M and barcode 123 give "(Red/M /123)",
        // while an empty barcode gives "(Red/M )".
        String attr = String.format("(%s/%s %s)", stockEntity.getColor().getName(), stockEntity.getSize().getName(), TextUtils.isEmpty(barcode) ? "" : "/" + barcode);

        Spanned html = HtmlFormatter.format("%s %s", new String[]{
                stockEntity.getName(),
                attr,
        }, new HtmlFormatter.ColorSpanSpec[]{
                HtmlFormatter.ColorSpanSpec.of(context.getResources().getColor(R.color.text_main_black)),
                HtmlFormatter.ColorSpanSpec.of(context.getResources().getColor(R.color.lightgrey_lable)),
        });
        nameText.setText(html);
        // An enabled entity opens read-only: input off, delete shown, save relabelled and canEdit
        // false. Otherwise the quantity can be edited and save submits directly.
        qtyInput.setEnabled(!stockEntity.isEnabled());
        qtyInput.setText(stockEntity.getQuantityText());
        qtyInput.requestFocus();
        qtyInput.selectAll();
        // The old-quantity field shows the entity's unit-price text here, while resetInput later
        // fills it from queryCost.
        oldQtyText.setText(stockEntity.getUnitPriceText());
        // getCount must be a valid index into reasonNames, including the skipped indices 1 and 7.
        reasonText.setText(reasonNames[stockEntity.getCount()]);
        deleteButton.setVisibility(stockEntity.isEnabled() ? View.VISIBLE : View.GONE);

        saveButton.setText(stockEntity.isEnabled() ? com.ixsalia.rhodolite.R.string.pos_product_verifiable_again : R.string.pos_product_dialog_save);

        canEdit = !stockEntity.isEnabled();

        qtyInput.setSelectAllOnFocus(true);
        qtyInput.selectAll();
        show();
    }

    /**
     * verify and delete return connectable sources that the dialog subscribes to before
     * connecting, and a true result closes the dialog. Completion of queryCost re-enables save.
     */
    public interface CheckProductService {
        ConnectableObservable<Boolean> verify(ProductSku stockEntity);
        Observable<Double> queryCost(long actionTime);
        ConnectableObservable<Boolean> delete(ProductSku stockEntity);
    }
}
