/*
 * Runs a stock-check order on screen. It lists products in pages of 50: either those already in
 * the order, those not yet in it, or search hits when the query box has text, under a header that
 * shows both counts. Every repository call goes through execute, which runs it on the io
 * scheduler, delivers the result on the main thread and holds the subscription in disposables
 * until onDestroy. onCreate fetches the order id before the first reload, so every later query is
 * scoped to that id. Tapping a row opens a reused ProductCheckDialog, whose service wraps writes
 * in change so that a successful write reloads the list.
 */
package com.ixsalia.product;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ixsalia.db.entity.ProductSku;
import com.ixsalia.product.adapter.PendCheckProductAdapter;
import com.ixsalia.product.checkproduct.ProductCheckDialog;
import com.ixsalia.product.checkproduct.datasource.ProductCheckRepository;
import com.ixsalia.product.checkproduct.repository.delegate.DelegatingProductCheckRepository;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observables.ConnectableObservable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class PendCheckActivity extends ActivityRoot implements View.OnClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    private PendCheckProductAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Row maps with keys name, barcode, color, size, stock, counted, change and reason; only load
     * changes it, and always follows with notifyDataSetChanged on mAdapter.
     */
    private List<HashMap<String, String>> mList = new ArrayList<>();

    private View rl_pend_check_rang;
    private View tv_pend_check_not;
    private View tv_pend_check_already;
    private View iv_product_check_search;
    private View btn_end_pend_check;

    /**
     * setListView labels sum_qty as the checked count and sum_amount as the unchecked count, and
     * reload fills them in that order.
     */
    private TextView sum_amount;
    private TextView sum_qty;

    private View sum_view;

    /**
     * Page length for every paged query; a page shorter than this tells the adapter there is
     * nothing more to load.
     */
    private static final int PAGE_SIZE = 50;
    private ProductCheckRepository repository;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /** 进行中的盘点单，0 为没有 */
    private long orderId;
    /**
     * Zero-based page of the last request; reload resets it and onLoadMoreRequested advances it.
     */
    private int pageIndex;
    /** 当前列出的商品，与 mList 一一对应 */
    private final List<ProductSku> skus = new ArrayList<>();
    /**
     * Created on the first row tap and reused for every later one.
     */
    private ProductCheckDialog checkDialog;
    private EditText et_query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_pend_check);
        setTitleTextViewHideRightView(R.string.pos_report_shift_detail);
        // initView must run first because initAdapter attaches to mRecyclerView, and setListView
        // adds its header to the adapter that initAdapter creates.
        initView();
        initAdapter();
        setListView();
        repository = new DelegatingProductCheckRepository(this);
        // reload runs inside the callback so the first queries already see orderId; with id 0 the
        // user is warned but the list still loads using order 0.
        execute(repository::getLastSyncTime, id -> {
            orderId = id;
            if (id == 0) {
                ToastUtil.showToast(R.string.pend_check_no_order);
            }
            reload();
        });
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops pending execute callbacks from reaching views of a destroyed
        // activity.
        disposables.dispose();
        super.onDestroy();
    }

    private void initAdapter() {
        mAdapter = new PendCheckProductAdapter(mList);
        mAdapter.openLoadAnimation();
        mAdapter.setAutoLoadMoreSize(50);
        mAdapter.setOnLoadMoreListener(this);
        mRecyclerView.setAdapter(mAdapter);

        // The tapped position is used directly as an index into skus.
        mRecyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                showCheckDialog(skus.get(position));
            }
        });
    }

    private void initView() {
        setRightTitle();
        rl_pend_check_rang = ViewFinder.findView(this, R.id.rl_pend_check_rang);
        tv_pend_check_not = ViewFinder.findView(this, R.id.tv_pend_check_not);
        tv_pend_check_already = ViewFinder.findView(this, R.id.tv_pend_check_already);
        iv_product_check_search = ViewFinder.findView(this, com.ixsalia.db.R.id.iv_product_check_search);
        et_query = (EditText) ViewFinder.findView(this, R.id.et_query);
        btn_end_pend_check = ViewFinder.findView(this, R.id.btn_end_pend_check);
        mRecyclerView = (RecyclerView) ViewFinder.findView(this, R.id.lv_right);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        rl_pend_check_rang.setOnClickListener(this);
        tv_pend_check_not.setOnClickListener(this);
        tv_pend_check_already.setOnClickListener(this);
        iv_product_check_search.setOnClickListener(this);
        btn_end_pend_check.setOnClickListener(this);

        //默认选中已盘点的商品
        tv_pend_check_already.setSelected(true);
    }

    /**
     * 设置汇总
     */
    private void setListView() {
        // Only the sum_l subtree of the inflated layout becomes the adapter header, and its two
        // labels are reused for the checked and unchecked counts.
        sum_view = View.inflate(this, R.layout.pos_report_header, null).findViewById(R.id.sum_l);
        ((TextView) sum_view.findViewById(R.id.sum_qty_lab)).setText(R.string.pos_pend_check_have);//已盘点
        ((TextView) sum_view.findViewById(R.id.sum_amount_lab)).setText(R.string.pos_pend_check_not);//未盘点

        sum_amount = (TextView) sum_view.findViewById(R.id.sum_amount);
        sum_qty = (TextView) sum_view.findViewById(R.id.sum_qty);
        mAdapter.addHeaderView(sum_view);
    }

    /**
     * 设置右边标题
     */
    private void setRightTitle() {
        // Inflating with getTitleRightCustomize as parent places the two title buttons there; both
        // go to the shared onClick.
        View inflate = View.inflate(this, R.layout.title_pend_stock_check, getTitleRightCustomize());
        View right1 = inflate.findViewById(R.id.title_right_text1);
        View right2 = inflate.findViewById(R.id.title_right_text2);

        right1.setOnClickListener(this);
        right2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        // One listener serves the five body views and the two title buttons. The search icon's id
        // comes from com.ixsalia.db.R, not this module's R.
        switch (v.getId()) {
            case R.id.tv_pend_check_already://已盘点
                alreadyCheck();
                break;
            case R.id.tv_pend_check_not://未盘点
                notCheck();
                break;
            case R.id.rl_pend_check_rang://盘点范围
                rang();
                break;
            case com.ixsalia.db.R.id.iv_product_check_search://搜索
                search();
                break;
            case R.id.btn_end_pend_check://结束盘点
                endPendCheck();
                break;
            case R.id.title_right_text1://生效
                takeEffect();
                break;
            case R.id.title_right_text2://清除
                clear();
                break;
        }
    }

    /**
     * 结束这次盘点：离开，盘点单留着，下次接着盘点
     */
    private void endPendCheck() {
        finish();
    }

    /**
     * 盘点生效：已盘点商品的库存改为盘点数量，盘点单结束
     */
    private void takeEffect() {
        // Without an order there is nothing to apply, so it returns before any repository call.
        if (orderId == 0) {
            ToastUtil.showToast(R.string.pend_check_no_order);
            return;
        }
        // The boolean from hasPendingCheck decides both the toast and whether the screen closes;
        // on false the user stays on the list.
        execute(() -> repository.hasPendingCheck(orderId), success -> {
            ToastUtil.showToast(success ? R.string.pos_stock_inventory_submit_success : R.string.pos_stock_inventory_submit_fail);
            if (success) {
                finish();
            }
        });
    }

    /**
     * 清除盘点数量：已盘点的商品都移出盘点单
     */
    private void clear() {
        execute(() -> {
            // Integer.MAX_VALUE as page size with page 0 fetches all products listProducts returns
            // for the order in one query, then each is deleted in turn.
            for (ProductSku sku : repository.listProducts(Integer.MAX_VALUE, 0, orderId)) {
                repository.deleteProduct(sku, orderId);
            }
            // RxJava 2 rejects a null from fromCallable, so a fixed true is returned just to reach
            // the reload callback.
            return true;
        }, done -> reload());
    }

    private void search() {
        reload();
    }

    /**
     * 盘点范围：店里所有的商品（已盘点加未盘点）
     */
    private void rang() {
        // Sums both counts, e.g. 30 in the order plus 70 outside it shows a range of 100.
        execute(() -> repository.countProducts(true, orderId) + repository.countProducts(false, orderId),
                count -> ToastUtil.showToast(getString(R.string.pend_check_range, count)));
    }

    /**
     * 从第一页重新列出当前页签的商品（有搜索内容时列出搜到的商品），并统计已盘点、未盘点的商品数
     */
    private void reload() {
        // The counts are queried in a separate task, so the header may update before or after the
        // first page arrives.
        pageIndex = 0;
        load(true);
        execute(() -> new int[]{repository.countProducts(true, orderId), repository.countProducts(false, orderId)}, counts -> {
            sum_qty.setText(String.valueOf(counts[0]));
            sum_amount.setText(String.valueOf(counts[1]));
        });
    }

    private void load(boolean refresh) {
        // Tab and query are read on the main thread before the io work starts; a non-empty trimmed
        // query uses searchProducts whichever tab is selected.
        final boolean checked = tv_pend_check_already.isSelected();
        final String filter = et_query.getText().toString().trim();
        // Copying pageIndex fixes the requested page even if another load-more changes the field
        // before the query runs.
        final int page = pageIndex;
        execute(() -> filter.isEmpty() ? (checked ? repository.listProducts(PAGE_SIZE, page, orderId)
                : repository.listUncheckedProducts(PAGE_SIZE, page, orderId))
                : repository.searchProducts(filter, PAGE_SIZE, page, orderId), list -> {
            // On refresh the old rows are dropped only once the new page arrives, so the list is
            // not emptied while the query runs.
            if (refresh) {
                skus.clear();
                mList.clear();
            }
            String[] reasons = getResources().getStringArray(R.array.check_product_reason);
            List<HashMap<String, String>> rows = new ArrayList<>();
            for (ProductSku sku : list) {
                HashMap<String, String> row = new HashMap<>();
                row.put("name", sku.getName());
                row.put("barcode", sku.getBarcode());
                row.put("color", sku.getColor().getName());
                row.put("size", sku.getSize().getName());
                row.put("stock", sku.getUnitPriceText());
                // Products whose isEnabled is false get blank counted, change and reason cells.
                row.put("counted", sku.isEnabled() ? sku.getQuantityText() : "");
                // change is quantity minus unit price, e.g. 12 counted against 10 passes 2 to
                // formatDecimal with 3 as its second argument.
                row.put("change", sku.isEnabled() ? ToastUtil.formatDecimal(sku.getQuantity() - sku.getUnitPrice(), 3) : "");
                // getCount is used as an index into check_product_reason, so it must lie within
                // that array.
                row.put("reason", sku.isEnabled() ? reasons[sku.getCount()] : "");
                rows.add(row);
            }
            skus.addAll(list);
            mList.addAll(rows);
            mAdapter.notifyDataSetChanged();
            // Example: 120 products come as pages of 50, 50 and 20, and the short third page ends
            // loading; with exactly 100, the third request returns no rows and ends it.
            if (list.size() < PAGE_SIZE) {
                mAdapter.loadMoreEnd(true);
            } else {
                mAdapter.loadMoreComplete();
            }
        });
    }

    /**
     * 盘点一个商品：在盘点单中的改盘点数量或移出，不在的连同盘点数量加入
     */
    private void showCheckDialog(ProductSku sku) {
        if (checkDialog == null) {
            checkDialog = new ProductCheckDialog(this);
        }
        checkDialog.showStock(sku);
        // The service is set again on each tap, replacing the previous one; its methods act on the
        // entity the dialog passes in rather than on sku.
        checkDialog.setService(new ProductCheckDialog.CheckProductService() {
            @Override
            public ConnectableObservable<Boolean> verify(ProductSku entity) {
                // The write goes through change, so a true result reloads the list and counts.
                return change(() -> entity.isEnabled() ? repository.insertProduct(entity, orderId) : repository.updateProduct(entity, orderId));
            }

            @Override
            public Observable<Double> queryCost(long productId) {
                // Emits the pair's second value only when its first is true, otherwise completes
                // empty; no observeOn is applied, so the value arrives on an io thread.
                return Observable.fromCallable(() -> repository.getStockDifference(productId))
                        .filter(stock -> stock.getFirst()).map(stock -> stock.getSecond()).subscribeOn(Schedulers.io());
            }

            @Override
            public ConnectableObservable<Boolean> delete(ProductSku entity) {
                return change(() -> repository.deleteProduct(entity, orderId));
            }
        });
    }

    private ConnectableObservable<Boolean> change(Callable<Boolean> work) {
        // publish returns a ConnectableObservable, so the work does not run until the caller
        // connects it.
        return Observable.fromCallable(work).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(success -> {
                    if (success) {
                        // Only a true result refreshes; false leaves the list as it was.
                        reload();
                    }
                }).publish();
    }

    private <T> void execute(Callable<T> work, Consumer<T> done) {
        // An exception from work is printed and its message shown as a toast; done is skipped in
        // that case.
        disposables.add(Observable.fromCallable(work).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(done, error -> {
                    error.printStackTrace();
                    ToastUtil.showToast(error.getMessage());
                }));
    }

    private void notCheck() {
        // The two tabs are kept mutually exclusive, though load reads only tv_pend_check_already.
        tv_pend_check_not.setSelected(true);
        tv_pend_check_already.setSelected(false);
        reload();
    }

    private void alreadyCheck() {
        tv_pend_check_not.setSelected(false);
        tv_pend_check_already.setSelected(true);
        reload();
    }

    @Override
    public void onLoadMoreRequested() {
        // Advancing first makes load request the next page; refresh false appends the rows to the
        // existing ones.
        pageIndex++;
        load(false);
    }
}
