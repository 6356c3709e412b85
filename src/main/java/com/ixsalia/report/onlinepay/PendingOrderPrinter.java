/*
 * Finds recent online-pay orders in the local database and hands the first one not yet recorded to
 * a take-order handler for printing. Callers record order numbers with addPendingOrder, and
 * queryOrders skips any row whose number is in that list. The list is shared across threads and
 * guarded by locking on itself. printFirstOrder runs the query, deserializes the stored order JSON
 * and passes only the first result onward. clearPendingOrders empties the list so those orders can
 * be picked up again.
 */
package com.ixsalia.report.onlinepay;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.OnlinePayTempEntity;
import com.ixsalia.db.entity.SqlStatement;
import com.ixsalia.entity.OrderQueryCondition;
import com.ixsalia.entity.TakeOrderEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.milestone.DatabaseHelper;
import com.ixsalia.models.OnlinePayQueryBuilder;
import com.ixsalia.takeaway.TakeOrderCallback;
import com.ixsalia.takeaway.TakeOrderHandler;
import com.ixsalia.util.ParseUtil;
import com.ixsalia.util.common.StringUtil;

import java.util.ArrayList;

public class PendingOrderPrinter {
    private final ArrayList<String> pendingOrderNos = new ArrayList<>();
    private Context context;

    public PendingOrderPrinter(Context context) {
        this.context = context;
    }

    /**
     * 查询最近一天内的订单，跳过已记录的订单号。
     */
    private ArrayList<OnlinePayTempEntity> queryOrders() throws Exception {
        ArrayList<String> onlineOrderNos;
        synchronized (pendingOrderNos) {
            // Copying under the lock gives the loop a fixed snapshot, so numbers added by other
            // threads during the query do not change the filter mid-scan.
            onlineOrderNos = (ArrayList<String>) pendingOrderNos.clone();
        }
        SqlStatement newSql = new OnlinePayQueryBuilder()
                .buildQuery(buildQueryCondition(), "2");
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // The builder stores its bind arguments as one comma-joined string, so it is split back
        // into the positional array rawQuery expects.
        Cursor cursor = dbHelper.rawQuery(newSql.sql, newSql.selectionArgs.split(","));
        ArrayList<OnlinePayTempEntity> rows = new ArrayList<>();

        Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
        try {
            while (cursor != null && cursor.moveToNext()) {
                String orderNo = cursor.getString(cursor.getColumnIndex("sOrderNo"));
                // The lookup is a linear scan of the snapshot, and a match skips the row before
                // any JSON parsing.
                if (onlineOrderNos.contains(orderNo)) {
                    continue;
                }
                TakeOrderEntity entity = null;
                // A row with unparsable sOrder JSON is logged and dropped instead of aborting the
                // whole scan.
                try {
                    entity = gson.fromJson(cursor.getString(cursor.getColumnIndex("sOrder")), TakeOrderEntity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (entity == null) continue;

                OnlinePayTempEntity.Builder<TakeOrderEntity> row = new OnlinePayTempEntity.Builder<>();
                row.setDateTime(cursor.getLong(cursor.getColumnIndex("nDateTime")));
                row.setOrderNo(orderNo);
                row.setType(2);
                row.setAmount(cursor.getString(cursor.getColumnIndex("fAmount")));
                // nPayType is read as text and converted with ParseUtil rather than read directly
                // as a long.
                row.setPayType(ParseUtil.parseLong(cursor.getString(cursor.getColumnIndex("nPayType"))));
                row.setData(entity);
                rows.add(row.build());
            }
        } catch (Exception e) {
            // A cursor failure stops the scan but still returns the rows collected before it.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed first, then the helper's database, on every path including
            // errors.
            dbHelper.closeDatabase();
        }
        return rows;
    }

    @NonNull
    private OrderQueryCondition buildQueryCondition() {
        OrderQueryCondition condition = new OrderQueryCondition();
        condition.setTypes(new Integer[]{2, 3, 4, 5});
        long currentTimeMillis = System.currentTimeMillis();
        // The window is the last 24 hours: 1000*60*60*24 = 86,400,000 ms, which fits in an int, so
        // now = 1,000,000,000,000 gives a start of 999,913,600,000.
        condition.setTimeRange(new String[]{
                String.valueOf(currentTimeMillis - 1000 * 60 * 60 * 24),
                String.valueOf(currentTimeMillis)});
        return condition;
    }

    public void addPendingOrder(String orderNo) {
        synchronized (pendingOrderNos) {
            // Null or blank numbers are ignored; repeated numbers are added again because there is
            // no duplicate check.
            if (!StringUtil.isBlankOrNull(orderNo)) {
                pendingOrderNos.add(orderNo);
                TrackLogger.INSTANCE.trackFilterOrderNumber(orderNo, "2");
            }
        }
    }

    public void printFirstOrder() throws Exception {
        // Query exceptions propagate to the caller, while handler exceptions below are only
        // logged.
        ArrayList<OnlinePayTempEntity> rows = queryOrders();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        try {
            // Only the first row, in the order the query returns them, is handled, and every
            // callback is empty, so results and errors are discarded.
            new TakeOrderHandler(RootApplication.getInstance()).handle((TakeOrderEntity) rows.get(0).getData(), new TakeOrderCallback() {
                @Override
                public void onResult(int result) {
                }

                @Override
                public void onOrderPrinted(TakeOrderEntity order, String sourceIp, String orderNo) {

                }

                @Override
                public void onError(String errMsg) {

                }

                @Override
                public void onFinished(boolean success) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getPendingOrders() {
        synchronized (pendingOrderNos) {
            // This returns the list object itself, not the snapshot that queryOrders copies.
            return pendingOrderNos;
        }
    }

    public void clearPendingOrders() {
        synchronized (pendingOrderNos) {
            // After clearing, previously recorded orders pass the filter on the next query.
            pendingOrderNos.clear();
        }
    }
}
