/*
 * A full-screen dialog that searches products by a typed keyword under a chosen filter field and
 * lists matches ten at a time. Each text change or filter change restarts at the first page
 * through refreshSearch, and the adapter's load-more callback fetches later pages. Both paths
 * share the keyword, filterField and page fields. Tapping a row hands its entity to the registered
 * listener, then dismisses the dialog.
 */
package com.ixsalia.main;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.main.adapter.PosActivityReplenishmentSearchAdapter;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchDialog extends BaseDialog implements BaseQuickAdapter.RequestLoadMoreListener {
    private static final String TAG = ProductSearchDialog.class.getSimpleName();
    /**
     * Rows per query; a page shorter than this tells the adapter that no further pages exist.
     */
    private static final int PAGE_CAPACITY = 10;
    private final Context context;
    private PosActivityReplenishmentSearchAdapter adapter;
    private RecyclerView productRecyclerView;
    private List<ProductEntity> products = new ArrayList<>();
    private String keyword;
    private ScanClearEditText searchEditText;
    private String filterField;
    private String[] filterKeys;
    private TextView cancelTextView;
    /**
     * Zero-based index of the next page to fetch. searchProducts advances it after each query, and
     * refreshSearch sets it back to 0.
     */
    private int page = 0;
    private OnProductSelectedListener listener;

    public ProductSearchDialog(Context context) {
        super(context, R.layout.dialog_replenishment_search_product, com.ixsalia.db.R.style.dialog_fullscreenTranslucent);
        this.context = context;
        // initViews must run first, because initRecyclerView and initListeners use the views it
        // looks up.
        initViews();
        initRecyclerView();
        initListeners();
    }

    /**
     * Returns null without querying or advancing page when the keyword is empty. The model is
     * closed in the finally block even if the query throws. For example, keyword "abc" on page 0
     * queries "%abc%" and leaves page at 1.
     */
    private ArrayList<ProductEntity> searchProducts() {
        ArrayList<ProductEntity> retailList = null;
        RetailProductBusinessModel productBusinessModel = new RetailProductBusinessModel(context);
        try {
            if (!TextUtils.isEmpty(keyword)) {
                // Wrapping the keyword in % on both sides makes this a substring match rather than
                // an exact one.
                retailList = productBusinessModel.queryProducts("%" + keyword + "%", PAGE_CAPACITY, page, filterField, true);
                page++;
            }
        } finally {
            productBusinessModel.close();
        }
        return retailList;
    }

    private void initListeners() {
        cancelTextView.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
        });
        searchEditText.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Trimming means whitespace-only input counts as empty, so searchProducts returns
                // null and runs no query.
                ProductSearchDialog.this.keyword = s.toString().trim();
                refreshSearch();
            }
        });
    }

    private void initViews() {
        cancelTextView = contentView.findViewById(R.id.tv_search_product_cancel);
        searchEditText = contentView.findViewById(R.id.et_search_product);
        productRecyclerView = contentView.findViewById(R.id.rv_search_product);
        Spinner spinner = findViewById(R.id.sp_product_search_filter);
        String[] searchSelectList = context.getResources().getStringArray(R.array.product_search_filter);
        String[] hintArray = context.getResources().getStringArray(R.array.product_search_filter_hint);
        // The "sText" filter is offered only when neither setting is on
        if (!(AppSettings.getInstance().isTextSearchDisabled()||AppSettings.getInstance().isTextSearchUnsupported())) {
            filterKeys = new String[]{"sBarcode", "sText", "sProductName"};
        } else {
            filterKeys = new String[]{"sBarcode", "sProductName"};
            // Entries 0 and 2 are kept so that labels and hints stay aligned by position with the
            // two-entry filterKeys. This relies on both resource arrays having at least three
            // items.
            searchSelectList = new String[]{searchSelectList[0], searchSelectList[2]};
            hintArray = new String[]{hintArray[0], hintArray[2]};
        }
        final String[] hintList = hintArray;
        ArrayAdapter<String> searchSelectAdapter = new ArrayAdapter<>(context, com.ixsalia.db.R.layout.item_spinselect, searchSelectList);
        searchSelectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(searchSelectAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                // The spinner position indexes filterKeys and hintList directly, so all three
                // arrays must have the same length and order.
                filterField = filterKeys[position];
                searchEditText.setHint(hintList[position]);
                refreshSearch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setSelection(0);
        // filterField is set here directly so that it holds a valid key before any selection
        // callback runs.
        filterField = filterKeys[0];
        searchEditText.setHint(hintList[0]);
    }

    private void initRecyclerView() {
        adapter = new PosActivityReplenishmentSearchAdapter(products);
        adapter.setOnLoadMoreListener(this, productRecyclerView);
        productRecyclerView.setAdapter(adapter);
        productRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter.setOnItemClickListener((adapter, view, position) -> {
            if (listener != null) {
                // getData() includes the rows appended by load-more, so the position maps to the
                // row that was tapped.
                listener.onProductSelected(((PosActivityReplenishmentSearchAdapter) adapter).getData().get(position));
            }
            dismiss();
        });
    }

    private void refreshSearch() {
        page = 0;
        ArrayList<ProductEntity> retailProducts = searchProducts();
        // If a query returns 7 rows, 7 < 10 and load-more ends at once. A full page of 10 leaves
        // load-more enabled for the next page.
        if (retailProducts != null && retailProducts.size() < PAGE_CAPACITY) {
            adapter.loadMoreEnd(true);
        }
        adapter.setNewData(retailProducts);
    }


    public void reset() {
        // setText("") also triggers the text watcher, which refreshes with an empty keyword. The
        // list is then cleared explicitly with an empty list.
        keyword = "";
        searchEditText.setText("");
        adapter.setNewData(new ArrayList<>());
    }

    public void focusSearchInput() {
        // Touching outside the dialog no longer dismisses it while the keyboard is open for input.
        setCanceledOnTouchOutside(false);
        searchEditText.requestFocus();
        ToastUtil.showSoftInput(context, searchEditText);
    }

    @Override
    public void onLoadMoreRequested() {
        // Continues from the page left by the previous query. A null result means the keyword is
        // empty, and the load-more state is left as it was.
        ArrayList<ProductEntity> retailList = searchProducts();
        if (retailList != null) {
            Log.d(TAG, "onLoadMoreRequested() called page" + page + "加载完成"+retailList.size());
            if (retailList.size() > 0) {
                adapter.addData(retailList);
                // A full page means more rows may follow. With pages of 10, 10 and 4 rows, the
                // third call ends loading.
                if (retailList.size() == PAGE_CAPACITY) {
                    Log.d(TAG, "onLoadMoreRequested() called 加载完成"+adapter.getData().size());
                    adapter.loadMoreComplete();
                } else {
                    Log.d(TAG, "onLoadMoreRequested() called 彻底加载完成"+adapter.getData().size());
                    adapter.loadMoreEnd(true);
                }
            } else {
                Log.d(TAG, "onLoadMoreRequested() called 彻底加载完成"+adapter.getData().size());
                adapter.loadMoreEnd(true);
            }
        }
    }

    public void setOnProductSelectedListener(OnProductSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped product before the dialog dismisses itself.
     */
    public interface OnProductSelectedListener {
        void onProductSelected(ProductEntity productEntity);
    }

}
