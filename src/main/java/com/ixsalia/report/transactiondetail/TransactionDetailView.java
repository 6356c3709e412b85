/*
 * Callbacks that TransactionDetailPresenter delivers on the main thread: the three counted detail
 * results that lead to onLoaded, plus the answers to the origin-order, return-existence and
 * whole-order return checks.
 */
package com.ixsalia.report.transactiondetail;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.ixsalia.db.entity.PayTypeRecord;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.entity.ReturnOrderInfoEntity;
import com.ixsalia.report.models.ProductDocEntity;

import java.util.ArrayList;

/**
 * 交易明细界面：{@link TransactionDetailPresenter} 在主线程回调
 */
public interface TransactionDetailView {
    /** 商品流水，本地没有该订单时为 null */
    void setOrderDoc(@Nullable ProductDocEntity productDocEntity);

    /**
     * Order head, or null when the local database has no head for this order number in the current
     * shop.
     */
    void setOrderHeadDoc(@Nullable OrderHeadEntity orderHeadEntity);

    /**
     * Never null; empty when the order has no pay records.
     */
    void setOrderPayTypes(ArrayList<PayTypeRecord> payTypes);

    /** 商品流水、订单头、收款记录都已回调 */
    void onLoaded();

    /** 退货单对应的原销售单：first 为单号，second 为下单时间 */
    void getOrderNoByReturnNo(Pair<String, String> orderInfo);

    /** 销售单是否已有退货单 */
    void getReturnNos(Boolean hasReturn);

    /** 该单有暂存的线上退款 */
    void setReturnState(ReturnOrderInfoEntity entity);

    /** 本地是否有该订单的数据，可以退货 */
    void toReturnOrder(boolean isExist);
}
