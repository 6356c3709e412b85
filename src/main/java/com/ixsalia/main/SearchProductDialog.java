/*
 * Top-anchored dialog that searches products in a chosen field and pages the results into a
 * RecyclerView. Either edit text feeds one watcher, which stores the trimmed keyword and restarts
 * the search at page 0. Load-more requests then fetch the next page of 10, which is appended, and
 * loading is marked finished once a short page arrives. A spinner picks the search column and,
 * through getSearchEditText, which of the two edit texts is visible. A barcode from the scanner
 * screen is read back when the window regains focus. Tapping a result passes it to the listener
 * and dismisses the dialog.
 */
package com.ixsalia.main;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixsalia.barcode.BarcodeScannerActivity;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.main.adapter.PosActivitySearchAdapter;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.config.AppSettings;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.edittext.InputScanClearEditText;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchProductDialog extends BaseDialog implements BaseQuickAdapter.RequestLoadMoreListener {

    private static final String TAG = SearchProductDialog.class.getSimpleName();
    private final Context context;

    private TextView cancelButton;
    private ScanClearEditText searchEditText;
    private InputScanClearEditText inputSearchEditText;
    private RecyclerView recyclerView;
    private PosActivitySearchAdapter adapter;
    private ImageView scanButton;

    /**
     * Column names indexed like the spinner items. There are two entries when the text-code filter
     * is hidden or off, and three otherwise.
     */
    private String[] searchFields;
    private String searchField;
    private OnProductSelectedListener listener;

    private List<ProductEntity> products = new ArrayList<>();
    /**
     * Index of the next page to query; every non-empty search increments it.
     */
    private int page = 0;
    /**
     * Trimmed text from whichever edit text last changed.
     */
    private String keyword = "";

    public SearchProductDialog(Context context) {
        super(context, R.layout.dialog_pos_acitivity_search_product, com.ixsalia.db.R.style.pos_dialog);
        this.context = context;
        initViews();
        initRecyclerView();
        bindListeners();
    }

    /**
     * Queries only when the keyword is non-empty and returns null otherwise. The keyword is
     * wrapped in % wildcards for a substring LIKE match, for example "tea" becomes "%tea%". Each
     * call asks for 10 rows at the current page, then advances the page. The model is opened and
     * closed on every call.
     */
    private ArrayList<ProductEntity> searchProducts() {
        RetailProductBusinessModel productBusinessModel = new RetailProductBusinessModel(context);
        ArrayList<ProductEntity> productEntityArrayList = null;
        if (!TextUtils.isEmpty(keyword)) {
            productEntityArrayList = productBusinessModel.queryProducts("%" + keyword + "%", 10, page, searchField, true);
            page++;
        }
        productBusinessModel.close();
        return productEntityArrayList;
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
        });
        searchEditText.addTextChangedListener(textWatcher);
        inputSearchEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Shared by both edit texts. Every edit reruns the search synchronously from page 0.
     */
    TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            keyword = s.toString().trim();
            refreshSearch();
        }
    };

    private void initViews() {
        cancelButton = contentView.findViewById(R.id.tv_search_product_cancel);
        searchEditText = contentView.findViewById(R.id.et_search_product);
        inputSearchEditText = contentView.findViewById(R.id.et_input_search_product);
        recyclerView = contentView.findViewById(R.id.rv_search_product);
        scanButton = contentView.findViewById(R.id.iv_search_product_scan);
        Spinner spinner = findViewById(R.id.sp_product_search_filter);
        String[] items = context.getResources().getStringArray(R.array.product_search_filter);
        String[] hints = context.getResources().getStringArray(R.array.product_search_filter_hint);

        if (AppSettings.getInstance().isTextCodeFilterHidden() || AppSettings.getInstance().isTextCodeFilterOff())
            searchFields = new String[]{"sBarcode", "sProductName"};
        else
            searchFields = new String[]{"sBarcode", "sText", "sProductName"};

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, com.ixsalia.db.R.layout.item_spinselect, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // Switching the field can also switch the visible edit text. The keyword is copied into
        // it, selected, and given the matching hint, and the search reruns against the new column.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                searchField = searchFields[position];
                EditText editText = getSearchEditText();
                editText.setText(keyword);
                editText.requestFocus();
                editText.selectAll();
                editText.setHint(hints[position]);
                refreshSearch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // searchField and the hint are set directly so they are valid before the spinner delivers
        // its first selection callback.
        spinner.setSelection(0);
        searchField = searchFields[0];
        getSearchEditText().setHint(hints[0]);
        // The scanner activity's result is not returned here; onWindowFocusChanged picks up the
        // stored barcode when the dialog regains focus.
        if (AmountFormatter.isScanAvailable()) {
            scanButton.setOnClickListener((v) -> {
                TrackViewHelper.trackViewOnClick(v);
                Intent intent = new Intent(getContext(), BarcodeScannerActivity.class);
                intent.putExtra("ScanBarcodeType", 2);
                getContext().startActivity(intent);
            });
        } else {
            scanButton.setVisibility(View.GONE);
        }
    }

    private void initRecyclerView() {
        // The adapter starts on the products list, and later searches replace its data through
        // setNewData.
        adapter = new PosActivitySearchAdapter(products);
        adapter.setOnLoadMoreListener(this, recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The clicked item is read from the adapter's current data. The dialog dismisses even when
        // no listener is set.
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            if (listener != null)
                listener.onProductSelected(adapter.getData().get(position));
            dismiss();
        });
    }

    private void refreshSearch() {
        // A new search always restarts at the first page.
        page = 0;
        ArrayList<ProductEntity> entities = searchProducts();
        // 当返回数量小于页容量，则不再需要加载更多，所以这里需要显示加载结束
        if (entities != null && entities.size() < 10) {
            adapter.loadMoreEnd(true);
        }
        adapter.setNewData(entities);
    }

    public ScanClearEditText getSearchEditText() {
        // Product-name searches use the input edit text and all other fields use the scan edit
        // text. Every call also updates visibility: the scan field is hidden but keeps its space,
        // while the input field is removed from layout.
        if (searchField != null && searchField.equals("sProductName")) {
            searchEditText.setVisibility(View.INVISIBLE);
            inputSearchEditText.setVisibility(View.VISIBLE);
            return inputSearchEditText;
        } else {
            inputSearchEditText.setVisibility(View.GONE);
            searchEditText.setVisibility(View.VISIBLE);
            return searchEditText;
        }
    }

    /**
     * 清空查询(将关键字置空，清除加载到的商品)
     */
    public void clearSearch() {
        // The keyword is cleared before the text so the watcher sees an empty search. The list is
        // then emptied explicitly.
        keyword = "";
        getSearchEditText().setText("");
        adapter.setNewData(new ArrayList<>());
    }

    public void showDialog() {
        // The window is set to full width, wrap height and top gravity before show so the dialog
        // opens in that layout.
        setCanceledOnTouchOutside(false);
        final Window win = getWindow();
        if (null != win) {
            win.setGravity(Gravity.TOP);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
            win.setWindowAnimations(com.ixsalia.db.R.style.dialog_top);
        }
        show();
        getSearchEditText().requestFocus();
        // The soft keyboard is requested for both edit texts, since either may be the visible one.
        ToastUtil.showSoftInput(context, searchEditText);
        ToastUtil.showSoftInput(context, inputSearchEditText);
    }

    @Override
    public void onLoadMoreRequested() {
        // Traced after a refresh, page is 1 here. A full page of 10 is appended and loading
        // continues. A page of 1–9 is appended and loading ends. An empty page ends loading. A
        // null result, from an empty keyword, does nothing.
        ArrayList<ProductEntity> entities = searchProducts();
        if (entities != null) {
            Log.d(TAG, "onLoadMoreRequested() called page" + page + "加载完成" + entities.size());
            if (entities.size() > 0) {
                adapter.addData(entities);
                if (entities.size() == 10) {
                    Log.d(TAG, "onLoadMoreRequested() called 加载完成" + adapter.getData().size());
                    adapter.loadMoreComplete();
                } else {
                    Log.d(TAG, "onLoadMoreRequested() called 彻底加载完成" + adapter.getData().size());
                    adapter.loadMoreEnd(true);
                }
            } else {
                Log.d(TAG, "onLoadMoreRequested() called 彻底加载完成" + adapter.getData().size());
                adapter.loadMoreEnd(true);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ScanClearEditText scanClearEditText = getSearchEditText();
        // Applies only when scanning is available and the current edit text has focus.
        if (AmountFormatter.isScanAvailable() && scanClearEditText.isFocused()) {
            if (!TextUtils.isEmpty(RootApplication.getDbHelper().getScannedBarcode())) {
                String barcode = RootApplication.getDbHelper().getScannedBarcode();
                // The stored barcode is cleared right after reading so it is applied only once.
                // Setting the text then triggers a search through the watcher.
                RootApplication.getDbHelper().setScannedBarcode("");
                scanClearEditText.setText(barcode);
                scanClearEditText.selectAll();
            }
        }
    }

    public void setOnProductSelectedListener(OnProductSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnProductSelectedListener {
        void onProductSelected(ProductEntity entity);
    }
}
