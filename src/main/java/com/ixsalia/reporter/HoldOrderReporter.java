/*
 * Counts the shop's active held orders in T_ORDER and posts the count, total amount and total
 * product quantity to the hold-order remind URL on an RxJava IO thread. report reads the database
 * first and then calls post; send skips the query and posts the values the caller supplies. post
 * drops the report when no network is available and only logs a failed response, so neither public
 * method reports anything back to its caller.
 */
package com.ixsalia.reporter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;

/**
 * 挂单提醒: 把本店当前的挂单数量、金额和商品数量报给服务器 (店主在手机上能看到还有多少挂单未结)
 * <p>
 * 表单 POST 到 {@link ApiUrls#getHoldOrderRemindUrl()}: 公共参数加 amount, sales, count; 后台发送, 没有网络时不发。
 */
public class HoldOrderReporter {

    private static final String TAG = "HoldOrderReporter";

    private HoldOrderReporter() {
    }

    /**
     * 统计本地的挂单 (T_ORDER 中有效的行) 并上报
     */
    public static void report(Context context) {
        // The application context is captured so the background task holds no reference to the
        // calling Activity.
        final Context appContext = context.getApplicationContext();
        Schedulers.io().scheduleDirect(() -> {
            String count;
            String amount;
            String sales;
            // count(distinct sOrderNo) counts orders rather than lines, and ifnull makes both sums
            // 0 when no row matches, so a shop with no held orders reports count 0, amount 0.0 and
            // sales 0.0.
            try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                    "select count(distinct sOrderNo), ifnull(sum(fAmount), 0), ifnull(sum(nProductQty), 0) "
                            + "from T_ORDER where nShopID=? and sIsActive='Y'",
                    new String[]{RootApplication.getDbHelper().getShopId()})) {
                // An aggregate query returns one row, so this only ends the task if the cursor
                // comes back empty.
                if (!cursor.moveToFirst()) {
                    return;
                }
                count = String.valueOf(cursor.getInt(0));
                // String.valueOf on a double gives text such as 12.5 or 0.0; the quantity sum is
                // read as a double too.
                amount = String.valueOf(cursor.getDouble(1));
                sales = String.valueOf(cursor.getDouble(2));
            } catch (Exception e) {
                // A failed database read ends the task without posting anything.
                Log.w(TAG, "count hold orders failed", e);
                return;
            }
            // Runs after try-with-resources has closed the cursor.
            post(appContext, amount, sales, count);
        });
    }

    /**
     * @param amount 挂单总金额
     * @param sales  挂单商品总数量
     * @param count  挂单数量
     */
    public static void send(Context context, String amount, String sales, String count) {
        final Context appContext = context.getApplicationContext();
        // Runs post on the same IO scheduler that report uses.
        Schedulers.io().scheduleDirect(() -> post(appContext, amount, sales, count));
    }

    private static void post(Context context, String amount, String sales, String count) {
        // Without a network the report is dropped, not queued or retried.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("amount", amount);
        params.put("sales", sales);
        params.put("count", count);
        NetworkRequester requester = new NetworkRequester();
        // The request runs synchronously on the current IO thread, and its response is only
        // checked for success.
        NetworkResponse3 response = requester.request(requester.buildParams(params), ApiUrls.getHoldOrderRemindUrl(), 1);
        if (!response.isSuccess()) {
            Log.w(TAG, "hold order remind failed: " + response.getCode() + " " + response.getMessage());
        }
    }
}
