/*
 * Fills the scale list shown by a ScaleListView and listens to ScaleManager for scales found on
 * the network. start registers this object as the listener, replaces the list contents with the
 * manager's saved scales, refreshes the view and begins a search. onScaleAdded then reports each
 * new scale unless its IP is already in the list.
 */
package com.ixsalia.setting.barcodescale.presenter;

import android.content.Context;

import com.ixsalia.setting.barcodescale.view.ScaleListView;
import com.ixsalia.setting.scale.entity.BarcodeScaleEntity;
import com.ixsalia.setting.scalesync.ScaleManager;

import java.util.List;

/**
 * 条码秤列表的数据：先列出保存的秤，再在局域网里搜索，新加的和搜到的秤追加到列表末尾。
 * scales 是列表适配器的同一个列表。
 */
public class ScaleListLoader implements ScaleManager.ScaleListener {
    private final ScaleListView view;
    private final Context context;
    private final List<BarcodeScaleEntity> scales;

    public ScaleListLoader(ScaleListView view, Context context, List<BarcodeScaleEntity> scales) {
        this.view = view;
        this.context = context;
        this.scales = scales;
    }

    public void start() {
        ScaleManager manager = ScaleManager.getInstance(context);
        manager.setListener(this);
        scales.clear();
        scales.addAll(manager.getScales());
        view.refreshAll();
        view.showFirstLoading();
        manager.startSearch();
    }

    /**
     * 重新搜索。
     */
    public void restart() {
        ScaleManager manager = ScaleManager.getInstance(context);
        // Stopping first lets start clear the list and begin a fresh search.
        manager.stopSearch();
        start();
    }

    @Override
    public void onScaleAdded(BarcodeScaleEntity entity) {
        // Scales are matched by IP only. This method only calls the view and never adds the entity
        // to scales itself.
        for (BarcodeScaleEntity scale : scales) {
            if (scale.getIp().equals(entity.getIp())) {
                return;
            }
        }
        view.appendScale(entity);
    }
}
