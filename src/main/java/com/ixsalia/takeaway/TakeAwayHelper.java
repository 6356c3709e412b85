/*
 * Keeps the list of paid but unsettled takeaway orders in shared preferences as Gson JSON.
 * fetchOrders asks the server for the last 24 hours of such orders, rebuilds each product line and
 * records each order as a paid online-pay record. It then replaces the stored list with the
 * server's answer. Screens read the list with getPendingOrders, and removeOrder drops an order
 * after it is settled. The static synchronized methods share the class lock, so the
 * read-filter-write in removeOrder is not interleaved with another save.
 */
package com.ixsalia.takeaway;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.entity.TakeOrderEntity;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.models.OnlinePayModel;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.network.response.NetworkResponse2;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 待处理的外卖单
 * <p>
 * fetchOrders 从服务器取一天内已支付、还没结账的外卖单 (JSON POST {@link ApiUrls#getTakeawayPaidOrdersUrl()}:
 * {shop_id, start_time, end_time}, 返回 {result, msg_no, message, data: [外卖单]}), 保存在本机,
 * 新取到的单记入在线支付记录, 由外卖单轮询打印; 结账后 removeOrder。
 */
public class TakeAwayHelper {

    /**
     * This is the same preferences file name that TakeawayAccountHelper uses; the two classes keep
     * different keys in it.
     */
    private static final String PREFS = "takeaway";
    private static final String KEY_PENDING_ORDERS = "pending_orders";
    /**
     * 86,400,000 ms. fetchOrders asks for orders from now minus this value up to now.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private TakeAwayHelper() {
    }

    /**
     * 最新的一张待处理外卖单, 没有时为 null
     */
    public static TakeOrderEntity getTakeAwayOrder(Context context) {
        List<TakeOrderEntity> orders = getPendingOrders(context);
        // Index 0 is simply the first element of the stored list, in the order the server returned
        // it.
        return orders.isEmpty() ? null : orders.get(0);
    }

    /**
     * 本机保存的待处理外卖单, 新的在前
     */
    public static synchronized List<TakeOrderEntity> getPendingOrders(Context context) {
        String json = prefs(context).getString(KEY_PENDING_ORDERS, "");
        // An empty string means nothing was ever saved.
        if (json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<TakeOrderEntity> orders = new Gson().fromJson(json, new TypeToken<List<TakeOrderEntity>>() {
            }.getType());
            // Gson returns null for the JSON text null, and malformed JSON lands in the catch.
            // Both cases give an empty list, so callers never get null.
            return orders == null ? new ArrayList<>() : orders;
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    /**
     * 从服务器取待处理的外卖单并保存 (在后台线程调用)
     *
     * @throws IllegalStateException 请求失败
     */
    public static List<TakeOrderEntity> fetchOrders(Context context) throws Exception {
        long now = System.currentTimeMillis();
        // Example: now = 1,700,000,000,000 gives start_time 1,699,913,600,000. JSONObject.put can
        // throw JSONException, which is one reason the method declares Exception.
        JSONObject request = new JSONObject()
                .put("shop_id", RootApplication.getDbHelper().getShopId())
                .put("start_time", now - DAY_MILLIS)
                .put("end_time", now);
        NetworkResponse2<String> response = ShopSyncHelper.requestNetworkData(request.toString(), ApiUrls.getTakeawayPaidOrdersUrl());
        // A failed response stops here, before anything is recorded or saved, and the server's
        // message becomes the exception text.
        if (!response.getResponse().isSuccess()) {
            throw new IllegalStateException(response.getResponse().getMessage());
        }
        String data = response.getData();
        List<TakeOrderEntity> orders = null;
        // Null or blank data yields an empty list. That list is still saved below, so it clears
        // the stored pending orders.
        if (data != null && !data.trim().isEmpty()) {
            orders = new Gson().fromJson(data, new TypeToken<List<TakeOrderEntity>>() {
            }.getType());
        }
        if (orders == null) {
            orders = new ArrayList<>();
        }
        OnlinePayModel payRecords = new OnlinePayModel(context);
        try {
            // By default Gson throws on NaN or infinite doubles. This builder writes them out
            // instead, so one odd amount does not abort the loop.
            Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
            for (TakeOrderEntity order : orders) {
                // Gson 建立的商品行没有经过构造方法 (属性、税等列表为 null), 按其商品资料重新建立
                order.productList.replaceAll(line -> new PosActivityProductEntity(line));
                // The amount is passed as text, and the whole order, with its rebuilt lines, is
                // stored as JSON.
                payRecords.addPaidTakeOrder(order.getOrderNo(), String.valueOf(order.getAmount()), order.firstPayType, gson.toJson(order));
            }
        } finally {
            // Closed in finally even when a line throws. In that case the exception escapes and
            // saveOrders is not reached.
            payRecords.close();
        }
        // Replaces the stored list wholesale, so the local list matches the server's latest
        // answer.
        saveOrders(context, orders);
        return orders;
    }

    /**
     * 外卖单已结账
     */
    public static synchronized void removeOrder(Context context, String orderNo) {
        List<TakeOrderEntity> orders = getPendingOrders(context);
        List<TakeOrderEntity> left = new ArrayList<>();
        for (TakeOrderEntity order : orders) {
            // A null orderNo matches nothing and keeps every order. Every order with an equal
            // number is dropped, duplicates included.
            if (orderNo == null || !orderNo.equals(order.getOrderNo())) {
                left.add(order);
            }
        }
        saveOrders(context, left);
    }

    private static synchronized void saveOrders(Context context, List<TakeOrderEntity> orders) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the next getPendingOrders sees the change.
        prefs(context).edit().putString(KEY_PENDING_ORDERS, new Gson().toJson(orders)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
