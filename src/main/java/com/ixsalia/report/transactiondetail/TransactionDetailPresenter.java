/*
 * Loads one order's transaction detail from the local database off the main thread and hands each
 * result to TransactionDetailView on the main thread. Every query goes through load, which runs a
 * Callable on the io scheduler, delivers its value to a Consumer on the main thread and keeps the
 * subscription in a shared CompositeDisposable that dispose clears. start sets a counter of three
 * outstanding results and reads the order head. The view then calls one product-doc loader and one
 * pay-type loader, and each callback decrements the counter through loaded until onLoaded fires at
 * zero. The origin-order, return-existence and return-check lookups report straight to the view
 * without touching the counter.
 */
package com.ixsalia.report.transactiondetail;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.ixsalia.db.entity.PayTypeRecord;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.entity.ReturnOrderInfoEntity;
import com.ixsalia.models.OrderQueryModel;
import com.ixsalia.models.ProductDocHeaderModel;
import com.ixsalia.models.TempProductdocTableModel;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.util.RefundOrderHelper;
import com.ixsalia.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 交易明细的数据：在 io 线程读本地数据库，结果回到主线程交给 {@link TransactionDetailView}。
 * 商品流水、订单头和收款记录三项都回调后调用 onLoaded。
 */
public class TransactionDetailPresenter {
    private final Context context;
    private final TransactionDetailView view;
    /**
     * Holds every subscription made by load, so one dispose call stops all results that are still
     * in flight.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Results still expected before onLoaded. It is only read and written in start and in
     * main-thread callbacks, so it needs no synchronisation.
     */
    private int pending = 0;

    public TransactionDetailPresenter(Context context, TransactionDetailView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * A failed callable only prints its stack trace and never reaches the consumer. A failed head,
     * doc or pay-type query therefore never decrements pending, and onLoaded is not called.
     */
    private <T> void load(Callable<T> callable, Consumer<T> consumer) {
        disposable.add(Observable.fromCallable(callable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, Throwable::printStackTrace));
    }

    /**
     * 开始加载一张订单：订单头由这里读取，商品流水和收款记录由界面按订单类型调用下面的 load 方法
     */
    public void start(String orderNo) {
        // Three counted results: the order head read here, one product doc and one pay-type list.
        // Calling start again resets the count even if earlier results are still arriving.
        pending = 3;
        load(() -> {
            ProductDocHeaderModel model = new ProductDocHeaderModel(context);
            try {
                OrderHeadEntity head = model.loadOrderHead(orderNo, model.getShopId());
                // RxJava 2 rejects a null value from fromCallable, so a missing head travels as an
                // empty list and is turned back into null in the consumer.
                return head == null ? Collections.<OrderHeadEntity>emptyList() : Collections.singletonList(head);
            } finally {
                // The model is closed in finally, so the connection is released even when
                // loadOrderHead throws.
                model.close();
            }
        }, heads -> {
            view.setOrderHeadDoc(heads.isEmpty() ? null : heads.get(0));
            loaded();
        });
    }

    private void loaded() {
        // onLoaded fires only on the call that brings the count to exactly zero. A fourth counted
        // result, for example from both loadPayTypes and loadOriginPayTypes, drives it below zero
        // without a second onLoaded.
        pending--;
        if (pending == 0) {
            view.onLoaded();
        }
    }

    /** 销售单：商品数量为扣除退货后的剩余数量 */
    public void loadProductDoc(String orderNo, String orderTime) {
        // Sale and origin-sale loads both pass true, and the legacy return load passes false. All
        // three are counted as the product-doc result.
        loadDoc(orderNo, true);
    }

    /** 退货单 */
    public void loadLegacyReturnProductDoc(String orderNo, String orderTime) {
        loadDoc(orderNo, false);
    }

    /** 已有退货的原销售单 */
    public void loadOriginProductDoc(String orderNo, String orderTime) {
        loadDoc(orderNo, true);
    }

    /**
     * The product doc is wrapped in a list for the same null reason as the order head. A missing
     * doc reaches setOrderDoc as null and still counts toward onLoaded.
     */
    private void loadDoc(String orderNo, boolean withReturns) {
        load(() -> {
            OrderQueryModel model = new OrderQueryModel(context);
            try {
                ProductDocEntity doc = model.loadProductDoc(orderNo, withReturns);
                return doc == null ? Collections.<ProductDocEntity>emptyList() : Collections.singletonList(doc);
            } finally {
                model.close();
            }
        }, docs -> {
            view.setOrderDoc(docs.isEmpty() ? null : docs.get(0));
            loaded();
        });
    }

    /**
     * 收款记录。isReturnOrder 为 true 时是退货单的退款记录
     */
    public void loadPayTypes(String orderNo, String orderTime, boolean isReturnOrder) {
        // An order with no pay records yields an empty list, never null, and it still counts
        // toward onLoaded.
        load(() -> queryPayTypes(orderNo), payTypes -> {
            view.setOrderPayTypes(payTypes);
            loaded();
        });
    }

    /**
     * Delegates with isReturnOrder false. It counts as the pay-type result just like loadPayTypes.
     */
    public void loadOriginPayTypes(String orderNo, String orderTime) {
        loadPayTypes(orderNo, orderTime, false);
    }

    /**
     * Runs on the io thread. Each cursor row becomes one PayTypeRecord, in the cursor's order.
     */
    private ArrayList<PayTypeRecord> queryPayTypes(String orderNo) {
        ArrayList<PayTypeRecord> payTypes = new ArrayList<>();
        OrderQueryModel model = new OrderQueryModel(context);
        Cursor cursor = model.queryPayRecords(orderNo);
        try {
            while (cursor.moveToNext()) {
                // The amount is kept as an absolute value, so -12.5 is stored as 12.5. The sign is
                // carried separately by isPositive, taken from column 3.
                PayTypeRecord record = new PayTypeRecord(cursor.getInt(0), Math.abs(cursor.getDouble(2)),
                        cursor.getString(1), cursor.getLong(4));
                // Column 3 at zero also counts as positive, so only a negative value marks the
                // record as not positive.
                record.isPositive = cursor.getInt(3) >= 0;
                record.sSpareField1 = cursor.getString(5);
                payTypes.add(record);
            }
        } finally {
            // The cursor is closed before the model that produced it, on both the normal and the
            // exception path.
            cursor.close();
            model.close();
        }
        return payTypes;
    }

    /**
     * 退货单对应的原销售单，找到时回调 getOrderNoByReturnNo
     */
    public void loadOrderNoByReturnNo(String orderNo, String orderTime) {
        // Not counted toward onLoaded. When no origin order is found, the view is not called at
        // all.
        load(() -> {
            OrderQueryModel model = new OrderQueryModel(context);
            try {
                Pair<String, String> origin = model.findOriginOrder(orderNo);
                return origin == null ? Collections.<Pair<String, String>>emptyList() : Collections.singletonList(origin);
            } finally {
                model.close();
            }
        }, origins -> {
            if (!origins.isEmpty()) {
                view.getOrderNoByReturnNo(origins.get(0));
            }
        });
    }

    public void loadReturnNos(String orderNo, String orderTime) {
        load(() -> {
            OrderQueryModel model = new OrderQueryModel(context);
            try {
                // Yields true as soon as at least one return order exists for the sale, and that
                // Boolean goes straight to view::getReturnNos.
                return !model.findReturnOrders(orderNo).isEmpty();
            } finally {
                model.close();
            }
        }, view::getReturnNos);
    }

    /**
     * 整单退货前的检查：先回报暂存的线上退款状态（有时），再回报本地是否有该订单
     */
    public void checkReturnOrder(String orderNo, String orderTime) {
        // Two values of different types travel in one emission as a list: index 0 is whether the
        // order exists locally, index 1 is the stored refund status.
        load(() -> {
            OrderQueryModel model = new OrderQueryModel(context);
            boolean exists;
            try {
                exists = model.hasOrder(orderNo);
            } finally {
                model.close();
            }
            // Read after the database model is closed. The order time string is parsed to a long
            // before the lookup.
            ReturnOrderInfoEntity status = RefundOrderHelper.INSTANCE.getReturnOrderStatus(orderNo, StringUtil.parseLong(orderTime));
            List<Object> result = new ArrayList<>();
            result.add(exists);
            result.add(status);
            return result;
        }, result -> {
            ReturnOrderInfoEntity status = (ReturnOrderInfoEntity) result.get(1);
            // setReturnState is called only for a status other than STATUS_NONE, and always before
            // toReturnOrder, so the view knows the refund state when it decides on the return.
            if (status.getStatus() != TempProductdocTableModel.STATUS_NONE) {
                view.setReturnState(status);
            }
            view.toReturnOrder((Boolean) result.get(0));
        });
    }

    /**
     * After dispose, results of queries still running are dropped. RxJava also disposes anything
     * added to a disposed CompositeDisposable, so later load calls deliver nothing.
     */
    public void dispose() {
        disposable.dispose();
    }
}
