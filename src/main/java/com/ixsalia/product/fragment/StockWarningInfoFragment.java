/*
 * Shows the products that have stock warnings, 50 per page, and lets the user clear one warning or
 * all of them. `onCreateView` creates a `WarningPresenter` as the data source, reads the warning
 * setting, builds the views, the adapter and the header, and then calls `refresh`. In mode 1 with
 * a network, `refresh` first syncs with the server: `syncStockWarning` posts a recent-sales query,
 * broadcasts and stores whether warnings exist, then loads the list. Otherwise `refresh` loads the
 * list directly. Loading and clearing run on the io scheduler, and their results are applied on
 * the main thread. After every load, append or clear, the listener receives the current product
 * list.
 */
package com.ixsalia.product.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.PosConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.product.adapter.WarningProductAdapter;
import com.ixsalia.product.importing.ContainerCallback;
import com.ixsalia.product.importing.ImportBaseView;
import com.ixsalia.product.models.StockWarningModel;
import com.ixsalia.product.ui.presenter.WarningPresenter;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockWarningInfoFragment extends FragmentRoot implements ContainerCallback, ImportBaseView, BaseQuickAdapter.RequestLoadMoreListener {

    private View rootView;

    private RecyclerView recyclerView;
    private WarningProductAdapter adapter;
    /**
     * List handed to the adapter: `loadProducts` replaces it with page results,
     * `onLoadMoreRequested` appends to it and `attachContainer` empties it.
     */
    private List<ProductEntity> products = new ArrayList<>();
    /**
     * Page number passed to `warningSource.loadProducts`; only `onLoadMoreRequested` increments
     * it.
     */
    private int pageIndex = 0;
    private View noDataView;
    /**
     * Read before `initViews`, which uses it to pick the empty-state text.
     */
    private boolean warningEnabled;

    private WarningPresenter warningSource;

    private View retryLayout;
    private WarningListener listener;
    /**
     * Title bar supplied through `attachContainer`; the save-progress methods swap its action view
     * and progress view.
     */
    private TitleBar saveProgressContainer;
    /** The clear requests still running; disposed when the fragment is destroyed. */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private void refresh() {
        // mode 1 keeps the stock data on the server
        if (PosConfiguration.getInstance().getMode() == 1) {
            // Without a network the retry layout stays visible, and its click handler runs
            // `refresh` again.
            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                retryLayout.setVisibility(View.GONE);
                syncStockWarning();
            } else {
                retryLayout.setVisibility(View.VISIBLE);
                com.ixsalia.util.CommonUtil.showToast(R.string.please_check_network);
            }
        } else {
            // Other modes skip the server sync and read the list straight from the source.
            retryLayout.setVisibility(View.GONE);
            loadProducts();
        }
    }

    private void initAdapter() {
        adapter = new WarningProductAdapter(products);
        adapter.openLoadAnimation();
        // The 50 here matches the page size of 50 that the result handlers compare against.
        adapter.setAutoLoadMoreSize(50);
        adapter.setOnLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // Only the row's clear button reacts; the product is looked up by the clicked
                // position, its id is cleared on the io scheduler, and on success that row is
                // removed and the listener is notified.
                if (view.getId() == com.ixsalia.rhodolite.R.id.tv_product_clear) {
                    showProgress();
                    // Kept in `disposables` so a clear still running when the fragment is
                    // destroyed is disposed.
                    disposables.add(Observable.create((ObservableOnSubscribe<Boolean>) emitter ->
                        emitter.onNext(warningSource.clearWarning(String.valueOf(((ProductEntity) StockWarningInfoFragment.this.adapter.getData().get(position)).getID()))))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) result -> {
                                hideProgress();
                                if (result) {
                                    showMsg(getString(com.ixsalia.rhodolite.R.string.pos_clear_one_product_stock_info_success));
                                    StockWarningInfoFragment.this.adapter.remove(position);
                                    if (null != listener) {
                                        listener.hasWarningInfo(StockWarningInfoFragment.this.products);
                                    }
                                } else {
                                    showMsg(getString(com.ixsalia.rhodolite.R.string.pos_clear_one_product_stock_info_fail));
                                }
                            }));
                }
            }
        });
    }

    /**
     * Loads page `pageIndex` and replaces the whole list with it. A page shorter than 50 ends
     * paging: 37 rows call `loadMoreEnd`, while 50 rows call `loadMoreComplete` so the next page
     * can be requested.
     */
    private void loadProducts() {
        showProgress();
        Observable.create((ObservableOnSubscribe<List<ProductEntity>>) emitter -> {
            emitter.onNext(warningSource.loadProducts(pageIndex));
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<List<ProductEntity>>) result -> {
            hideProgress();
            products = result;
            adapter.setNewData(products);
            if (result.size() < 50) {
                adapter.loadMoreEnd(true);
            } else {
                adapter.loadMoreComplete();
            }
            if (null != listener) {
                listener.hasWarningInfo(products);
            }
            // The no-data view is only hidden here; an empty result leaves it as it was.
            if (result.size() > 0) {
                noDataView.setVisibility(View.GONE);
            }
        });
    }

    private void readWarningSetting() {
        warningEnabled = RootApplication.getDbHelper().isStockWarningEnabled();
    }

    private void initViews() {

        retryLayout = rootView.findViewById(com.ixsalia.rhodolite.R.id.button_retry);
        retryLayout.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            refresh();
        });

        noDataView = rootView.findViewById(com.ixsalia.takeaway.R.id.no_data);
        TextView textView = rootView.findViewById(com.ixsalia.rhodolite.R.id.tv_warning_no_data);
        if (!warningEnabled) {
            textView.setText(com.ixsalia.rhodolite.R.string.pos_product_srock_warning_hint_off);
        } else {
            textView.setText(com.ixsalia.rhodolite.R.string.pos_product_stock_warning_no);
        }

        recyclerView = rootView.findViewById(com.ixsalia.rhodolite.R.id.lv_right);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Created lazily by `showProgress`; `hideProgress` dereferences it, so every path calls
     * `showProgress` first.
     */
    public WaitingDialog progressDialog;

    public void hideProgress() {
        progressDialog.hide();
    }

    /**
     * Does nothing until `attachContainer` has supplied a title bar.
     */
    public void hideSaveProgress() {
        if (saveProgressContainer != null) {
            saveProgressContainer.actionView.setVisibility(View.VISIBLE);
            saveProgressContainer.progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server whether any stock warning exists. The SQL is built and the model closed on
     * the io thread, then the SQL is posted to the stock warning status URL. On the main thread
     * the flag is broadcast, saved and followed by a list load.
     */
    public void syncStockWarning() {
        showProgress();
        StockWarningModel stockWarningModel = new StockWarningModel(getContext());
        Observable.create((ObservableOnSubscribe<NetworkResponse3>) emitter -> {
            String sql = stockWarningModel.buildRecentSalesSql();
            stockWarningModel.close();

            NetworkRequester requester = new NetworkRequester();
            Map<String, Object> input = new HashMap<String, Object>();
            input.put("sql", sql);
            // Default response, kept when the post throws, so a failed request counts as "no
            // warning".
            NetworkResponse3 networkResponse = new NetworkResponse3(false, 0, "");
            try {
                networkResponse = requester.post(requester.encodeParams(input), ServerConfig.apiUrls.stockWarningStatusUrl(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            emitter.onNext(networkResponse);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<NetworkResponse3>) networkResponse -> {
            hideProgress();
            boolean has = false;
            if (networkResponse.isSuccess()) {
                Map result = JsonParser.parseMap(networkResponse.getData());
                has = (Boolean) result.get("hasStockWarning");
            }
            // Other components registered for this action receive the flag, and the database keeps
            // the same value for later readers.
            Intent intent = new Intent();
            intent.putExtra("bHasWarning", has);

            intent.setAction("STOCK_WARING_RECEIVER");
            RootApplication.getInstance().sendBroadcast(intent);
            RootApplication.getDbHelper().setHasStockWarning(has);

            // The list is loaded whether the request succeeded or not.
            loadProducts();
        });
    }

    /**
     * Leaves the listener null; every listener call checks for null first.
     */
    public StockWarningInfoFragment() {
    }

    public StockWarningInfoFragment(WarningListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.ixsalia.rhodolite.R.layout.fragment_stock_warning_info, container, false);
        warningSource = new WarningPresenter(getActivity(), this);
        readWarningSetting();

        initViews();
        initAdapter();
        addListTitle(inflater);

        refresh();

        return rootView;
    }

    /**
     * Advances to the next page and appends it. A page of exactly 50 keeps paging open; anything
     * else ends it. For example, pages of 50, 50 and 12 leave 112 products and stop further
     * requests.
     */
    @Override
    public void onLoadMoreRequested() {
        pageIndex += 1;
        Observable.create((ObservableOnSubscribe<List<ProductEntity>>) emitter -> {
            emitter.onNext(warningSource.loadProducts(pageIndex));
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ProductEntity>>() {
            @Override
            public void accept(List<ProductEntity> pageProducts) {
                products.addAll(pageProducts);
                // The size check together with the equality test amounts to size == 50.
                if (pageProducts.size() > 0 && pageProducts.size() == 50) {
                    adapter.loadMoreComplete();
                } else {
                    adapter.loadMoreEnd(true);
                }
                adapter.notifyDataSetChanged();
                if (null != listener) {
                    listener.hasWarningInfo(products);
                }
            }
        });
    }

    /**
     * Receives the current product list after every load, append or clear; after a successful
     * clear-all the list is empty.
     */
    public interface WarningListener {

        void hasWarningInfo(List<ProductEntity> data);
    }

    @Override
    public void showMsg(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.instance.showToast(getActivity(), msg);
        }
    }

    /**
     * The dialog is built once and shown only while the activity exists and is not finishing.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new WaitingDialog(getContext());
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.show();
        }
    }

    public void showSaveProgress() {
        if (saveProgressContainer != null) {
            saveProgressContainer.actionView.setVisibility(View.GONE);
            saveProgressContainer.progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaching a title bar starts a clear-all. Its action view becomes a progress view while
     * warnings are cleared on the io scheduler. On success the no-data view is shown, the list is
     * emptied and redrawn, and the listener is notified.
     */
    @Override
    public void attachContainer(TitleBar contactContainer) {
        this.saveProgressContainer = contactContainer;
        showSaveProgress();
        disposables.add(Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            emitter.onNext(warningSource.clearAllWarnings());
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) result -> {
            hideSaveProgress();
            if (result) {
                showMsg(getString(com.ixsalia.rhodolite.R.string.pos_clear_all_product_stock_info_success));
                noDataView.setVisibility(View.VISIBLE);
                products.clear();
                adapter.notifyDataSetChanged();
                if (null != listener) {
                    listener.hasWarningInfo(products);
                }
            } else {
                showMsg(getString(com.ixsalia.rhodolite.R.string.pos_clear_all_product_stock_info_fail));
            }
        }));
    }

    @Override
    public void onDestroy() {
        // Disposed before `super.onDestroy()`, so pending clear callbacks do not reach the views
        // afterwards.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Must run after `initAdapter`. It inflates the column header with the recycler's parent for
     * layout params, hides the stock-price and price columns, and adds it as the adapter header.
     */
    private void addListTitle(LayoutInflater inflater) {
        View header = inflater.inflate(com.ixsalia.rhodolite.R.layout.pos_check_product_listview_title, ((ViewGroup) recyclerView.getParent()), false);
        header.findViewById(com.ixsalia.rhodolite.R.id.tv_stock_price).setVisibility(View.GONE);
        header.findViewById(com.ixsalia.rhodolite.R.id.tv_price).setVisibility(View.GONE);
        adapter.addHeaderView(header);
    }
}
