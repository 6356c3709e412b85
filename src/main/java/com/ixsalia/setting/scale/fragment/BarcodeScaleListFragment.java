/*
 * Shows the list of barcode scales and lets the user connect to one. onCreateView binds the views,
 * builds the adapter, then starts a ScaleListLoader, which reports back through the ScaleListView
 * callbacks here (appendScale, refreshItem, refreshAll, showFirstLoading). Tapping a row, or
 * adding a scale from the title bar, goes through connectScale to a single lazily created
 * ScaleConnector. Its listener toggles the title bar's progress view and refreshes the tapped row.
 * The same scaleList object is handed to both the adapter and the loader.
 */
package com.ixsalia.setting.scale.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scalesync.ScaleManager;
import com.ixsalia.setting.barcodescale.connect.ScaleConnector;
import com.ixsalia.setting.barcodescale.presenter.ScaleListLoader;
import com.ixsalia.setting.barcodescale.view.ScaleListView;
import com.ixsalia.setting.scale.adapter.BarcodeScaleListAdapter;
import com.ixsalia.setting.scale.entity.BarcodeScaleEntity;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.recycleview.SpacesItemDecoration;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 条码秤列表页面
 */

public class BarcodeScaleListFragment extends FragmentRoot implements ScaleListView {

    private static final String TAG = BarcodeScaleListFragment.class.getSimpleName();
    Context context;
    private View rootView;
    private RecyclerView recyclerView;
    BarcodeScaleListAdapter adapter;
    private List<BarcodeScaleEntity> scaleList = new ArrayList<>();
    private ScaleListLoader loader;
    private TitleBar container; // 顶部title
    private ScaleConnector connector;
    private View loadingView;
    /**
     * Set only by a row tap; the connect callbacks and onDelete read it later, so it refers to the
     * last tapped row.
     */
    int selectedPosition;
    private BarcodeScaleEntity selectedEntity;
    /**
     * The connector's listener is built once, so it cannot see each call's arguments; this field
     * carries the latest fromItemClick value to the callbacks.
     */
    private boolean connectFromItemClick;

    /**
     * Needs bindViews first, because the empty view and header are inflated against recyclerView's
     * parent; the empty view shows while the list has no entries.
     */
    private void initList() {
        View loadNodataView = getActivity().getLayoutInflater().inflate(R.layout.pos_stock_manage_nodata, (ViewGroup) recyclerView.getParent(), false);
        ((TextView)loadNodataView.findViewById(com.ixsalia.meituan.R.id.tv_no_data)).setText(R.string.pos_search_no_scale);
        View titleView = getActivity().getLayoutInflater().inflate(R.layout.pos_barcode_scale_listview_title, (ViewGroup) recyclerView.getParent(), false);
        adapter = new BarcodeScaleListAdapter(scaleList, context);
        adapter.setEnableLoadMore(false);
        adapter.setEmptyView(loadNodataView);
        adapter.addHeaderView(titleView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpacesItemDecoration(0,0,10,10));
        recyclerView.setAdapter(adapter);

        // The position given here is used directly as an index into scaleList, and the tapped
        // entry is connected with fromItemClick true.
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                selectedEntity = scaleList.get(position);
                selectedPosition = position;
                connectScale(selectedEntity, true);
            }
        });
    }

    /**
     * Passes this fragment as the view, so the loader's results arrive through the callbacks
     * below, which use the adapter that initList has already created.
     */
    private void initLoader() {
        loader = new ScaleListLoader(this, context, scaleList);
        loader.start();
    }

    private void bindViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv_barcode_scale_list);
        loadingView = rootView.findViewById(R.id.ll_first_loading);
    }

    /**
     * Does nothing until addScale or searchAgain has stored the title bar in container.
     */
    public void hideSaveProgress() {
        if (container != null) {
            container.saveProgressView.setVisibility(View.GONE);
            container.contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: bindViews sets recyclerView, initList needs it, and initLoader
        // follows once the adapter exists.
        rootView = inflater.inflate(R.layout.fragment_barcode_scale_list, container, false);
        context = getActivity();
        bindViews();
        initList();
        initLoader();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the search, drops every connection and releases the ScaleManager singleton before
        // the fragment itself is torn down.
        ScaleManager.getInstance(context).stopSearch();
        ScaleManager.getInstance(context).disconnectAll();
        ScaleManager.releaseInstance();
        super.onDestroy();
    }

    public void showSaveProgress() {
        if (container != null) {
            container.saveProgressView.setVisibility(View.VISIBLE);
            container.contentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void addScale(TitleBar container) {
        this.container = container;
        // A new scale starts with an empty name and IP, and fromItemClick false, so the connect
        // callbacks refresh no row.
        BarcodeScaleEntity.Builder builder = new BarcodeScaleEntity.Builder();
        builder.setName("");
        builder.setIp("");
        connectScale(builder.build(), false);
    }

    @Override
    public void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void refreshAll() {
        Log.e(TAG, "refreshAll");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showFirstLoading() {
        Log.e(TAG, "showFirstLoading");
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
//        5秒后隐藏
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }, 5000);
    }

    @Override
    public void searchAgain(TitleBar container) {
        this.container = container;
        // Storing the title bar first lets later connect callbacks show and hide its progress
        // view.
        loader.restart();
    }

    @Override
    public void appendScale(BarcodeScaleEntity entity) {
        adapter.addData(entity);
    }

    @Override
    public boolean isChanged() {
        // Always reports no changes.
        return false;
    }

    private void connectScale(final BarcodeScaleEntity entity, final boolean fromItemClick) {
        // Created on first use and reused after that; the listener reads fields rather than this
        // call's parameters.
        if (connector == null) connector = new ScaleConnector(context, new ScaleConnector.ConnectListener() {
            @Override
            public void onConnectSuccess() {
                // Success and failure switch to the main thread before they touch views;
                // onConnectStart touches them directly.
                PrintTableUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.pos_connect_barcode_scale_success);
                        hideSaveProgress();
                        // the list has a header row, so adapter positions are shifted by one
                        if (connectFromItemClick) refreshItem(selectedPosition + 1);
                    }
                });

            }

            @Override
            public void onConnectFail() {
                PrintTableUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.pos_connect_barcode_scale_fail);
                        hideSaveProgress();
                        // For example, tapping scaleList index 2 stores selectedPosition 2 and
                        // refreshes adapter position 3.
                        if (connectFromItemClick) refreshItem(selectedPosition + 1);
                    }
                });
            }

            @Override
            public void onConnectStart() {
                showSaveProgress();
            }

            @Override
            public void onDelete() {
                // Removes the entry at the last tapped index from both the adapter and
                // ScaleManager, so the two lists stay in step.
                adapter.remove(selectedPosition);
                ScaleManager.getInstance(context).remove(selectedPosition);
            }
        });
        connectFromItemClick = fromItemClick;
        // Sets the flag before show, so any callback that follows reads this call's value.
        connector.show(entity, fromItemClick);
    }


    @Override
    public void onLeave() {
        // nothing todo
    }
}
