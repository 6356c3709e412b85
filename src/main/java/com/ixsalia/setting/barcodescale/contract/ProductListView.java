/*
 * View side of the paged barcode-scale product list: load() appends, refresh() replaces, and
 * loadComplete() says whether more pages exist. The wait and loading indicators come in show/hide
 * pairs, and per-product send results arrive through onFail() and refreshALLState().
 */
package com.ixsalia.setting.barcodescale.contract;

import com.ixsalia.setting.scale.entity.BarScaleProductEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 条码秤商品列表页。
 */
public interface ProductListView {
    /**
     * 追加一页。
     */
    void load(ArrayList<BarScaleProductEntity> list);

    /**
     * 换成这一页（重新加载、搜索）。
     */
    void refresh(ArrayList<BarScaleProductEntity> list);

    void showSendWaitView();

    /**
     * 可以在后台线程上调用。
     */
    void hideSendWaitView();

    void showPrintWaitView();

    void hidePrintWaitView();

    void showFirstLoadingView();

    void hideFirstLoadingView();

    void loadComplete(boolean isLastPage);

    /**
     * 这些商品没有下发成功（可以在后台线程上调用）。
     */
    void onFail(List<String> productIds);

    void showMsg(String msg);

    /**
     * 列出的商品都改成这个下发状态（可以在后台线程上调用）。
     */
    void refreshALLState(int state);
}
