/*
 * Turns one pending takeaway order into a local sale and tells the server it was settled.
 * sendOrder builds the pay-type list and starts TransformOrderToSettlement with the received
 * amount as the total. Its completion callback removes the order from local pending storage,
 * reports it to the server in the background, and ends loading before calling onSuccess.
 * TakeOrderHandler shares payTypes, so printing and settling split payment the same way.
 */
package com.ixsalia.takeaway;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.TakeOrderEntity;
import com.ixsalia.main.TransformOrderToSettlement;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;

/**
 * 外卖单结账: 把已在平台支付的外卖单记成本店的一张销售单 (TransformOrderToSettlement, 含配送费、餐具费等),
 * 然后告诉服务器这张外卖单已处理 (表单 POST {@link ApiUrls#getTakeawayOrderSettledUrl()}: 公共参数加 order_no)。
 */
public class TakeawayOrderSender {

    private static final String TAG = "TakeawayOrderSender";
    /** 外卖单生成的销售单来源 */
    public static final int ORDER_SOURCE_TAKEOUT = 1;
    /** TransformOrderToSettlement 中带配送费、税和账单号的提交方式 */
    private static final int COMMIT_TAKEOUT = -1;

    private final Context context;

    public TakeawayOrderSender(Context context) {
        // Keeps the application context so the asynchronous task holds no Activity. It falls back
        // to the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void sendOrder(TakeOrderEntity order, TakeawayCallback callback) {
        if (order == null) {
            // For a null order, only onError is called, with no onLoading calls.
            callback.onError(context.getString(R.string.takeaway_order_not_found));
            return;
        }
        callback.onLoading(true);
        ArrayList<PosActivityPayTypeItem> payTypeItems = payTypes(context, order);
        try {
            new TransformOrderToSettlement(context, order, COMMIT_TAKEOUT, payTypeItems, true, order.getNote(),
                    (message, data) -> {
                        // Local removal comes first, so the caller's reload after onSuccess no
                        // longer lists the order. The server report is queued and does not hold up
                        // the callback.
                        TakeAwayHelper.removeOrder(context, order.getOrderNo());
                        reportSettled(order.getOrderNo());
                        callback.onLoading(false);
                        callback.onSuccess(ORDER_SOURCE_TAKEOUT);
                    })
                    .setTotalAmount(order.getReceived())
                    .startOrderAsyncTask();
        } catch (Exception e) {
            // Covers exceptions thrown while building or starting the task. Loading is ended
            // before onFailed is called.
            Log.e(TAG, "settle take order failed", e);
            callback.onLoading(false);
            callback.onFailed(order, String.valueOf(e.getMessage()), context.getString(R.string.takeaway_settle_failed));
        }
    }

    /**
     * 外卖单的支付方式: 第一种, 及有金额时的第二种
     */
    static ArrayList<PosActivityPayTypeItem> payTypes(Context context, TakeOrderEntity order) {
        ArrayList<PosActivityPayTypeItem> payTypeItems = new ArrayList<>();
        // TextUtils.isEmpty is true for null too, so a missing pay type name falls back to the
        // generic label.
        String payName = TextUtils.isEmpty(order.getPayType()) ? context.getString(R.string.takeaway_pay_type) : order.getPayType();
        // 没有分开记录支付金额时, 实收全部记在第一种支付方式
        double firstValue = order.firstPayValue != null ? order.firstPayValue : order.getReceived();
        // Example: received 58.5 with no split values gives one item of 58.5. firstPayValue 40
        // with secondPayValue 18.5 gives items of 40 and 18.5, and the second item carries the
        // generic label.
        payTypeItems.add(new PosActivityPayTypeItem((int) order.getFirstPayType(), firstValue, payName, 0));
        // A null, zero or negative second value adds no second item.
        if (order.secondPayValue != null && order.secondPayValue > 0) {
            payTypeItems.add(new PosActivityPayTypeItem((int) order.getSecondPayType(), order.getSecondPayValue(),
                    context.getString(R.string.takeaway_pay_type), 0));
        }
        return payTypeItems;
    }

    private void reportSettled(String orderNo) {
        // Runs on the IO scheduler without being awaited. A failure is only logged, and the order
        // stays removed locally.
        Schedulers.io().scheduleDirect(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("order_no", orderNo);
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 response = requester.request(requester.buildParams(params), ApiUrls.getTakeawayOrderSettledUrl(), 1);
            if (!response.isSuccess()) {
                Log.w(TAG, "report settled failed: " + response.getMessage());
            }
        });
    }
}
