/*
 * Reads and writes the online payment table, which the constructor creates if needed, on top of
 * the parent's held-order reading. Takeaway orders enter through addPaidTakeOrder and status
 * changes go through updateStatus. queryOrderStatus combines the newest local payment channel with
 * a server lookup in OnlinePayQueryModel. The other methods run report rows, operation-log lookups
 * and order JSON reads.
 */
package com.ixsalia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.WorkerThread;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 线上支付记录（T_ONLINE_PAY）的查询和状态更新，以及暂存单据的读取（见 {@link TempProductdocTableModel}）
 */
public class OnlinePayModel extends TempProductdocTableModel {

    public OnlinePayModel(Context context) {
        super(context);
        ensureOnlinePayTable();
    }

    /**
     * Uses the application context, for callers that have no context of their own.
     */
    public OnlinePayModel() {
        this(RootApplication.getAppContext());
    }

    private void ensureOnlinePayTable() {
        getDatabase().execSQL("CREATE TABLE IF NOT EXISTS T_ONLINE_PAY (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, "
                + "nUserID INTEGER, sOrderNo TEXT, fAmount TEXT, nPayChannel INTEGER, nEntityType INTEGER, "
                + "nPayment INTEGER, sTotalAmount TEXT, nStatus INTEGER, sStatusText TEXT, nCreateTime INTEGER, "
                + "nDateTime INTEGER, sPlatform TEXT, sOperationLog TEXT, sOrder TEXT)");
    }

    /**
     * 更新订单在 [start, end] 内的支付记录的状态
     */
    public boolean updateStatus(String orderNo, String status, String statusText, long start, long end) {
        ContentValues values = new ContentValues();
        // Returns true when at least one row matched; both time bounds are inclusive.
        values.put("nStatus", status);
        values.put("sStatusText", statusText);
        return getDatabase().update("T_ONLINE_PAY", values,
                "sOrderNo = ? AND nShopID = ? AND nDateTime >= ? AND nDateTime <= ?",
                new String[]{orderNo, getShopId(), String.valueOf(start), String.valueOf(end)}) > 0;
    }

    /**
     * 记下从服务器取到的一张已支付的外卖单（业务类型 2、状态 2，sOrder 为单据 JSON），外卖单轮询
     * （PendingOrderPrinter）由此打印它；订单已有记录时不再记录，所以每单只打印一次
     */
    public void addPaidTakeOrder(String orderNo, String amount, long payChannel, String order) {
        long now = System.currentTimeMillis();
        // INSERT ... SELECT with WHERE NOT EXISTS writes nothing when the shop already has a row
        // for this order, so polling the same order many times leaves one record. Creation and
        // record time are both set to now.
        getDatabase().execSQL("INSERT INTO T_ONLINE_PAY (nShopID, nUserID, sOrderNo, fAmount, nPayChannel, nEntityType, nStatus,"
                        + " nCreateTime, nDateTime, sOrder) SELECT ?, ?, ?, ?, ?, 2, 2, ?, ?, ?"
                        + " WHERE NOT EXISTS (SELECT 1 FROM T_ONLINE_PAY WHERE sOrderNo = ? AND nShopID = ?)",
                new Object[]{getShopId(), getUserId(), orderNo, amount, payChannel, now, now, order, orderNo, getShopId()});
    }

    /**
     * 向服务器查询订单的线上支付状态（支付通道取订单最近的支付记录）。body 同
     * {@link OnlinePayQueryModel.StatusResult}：超时为 ""，网络异常为 "-1"，否则为服务器返回的原文
     *
     * @param time 订单时间
     * @param type 1 收款，2 外卖等其他业务
     */
    @WorkerThread
    public NetworkResponse3 queryOrderStatus(String orderNo, long time, int type) {
        long payChannel = 0;
        // Picks the database that holds the order time. The newest record by _id decides the
        // channel; with no record the channel stays 0.
        Cursor cursor = getDatabase(time, time).rawQuery("SELECT nPayChannel FROM T_ONLINE_PAY WHERE sOrderNo = ? AND nShopID = ?"
                + " ORDER BY _id DESC LIMIT 1", new String[]{orderNo, getShopId()});
        try {
            if (cursor.moveToFirst()) {
                payChannel = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        String value = (String) new OnlinePayQueryModel().queryStatus(orderNo, payChannel, type).getResultValue();
        // Success only when the value is neither "" nor "-1", so a timeout and a network error
        // both come back as failures with code 0.
        return new NetworkResponse3(!"".equals(value) && !"-1".equals(value), 0, value);
    }

    /**
     * 执行报表查询。参数依次为：店铺、types 中的各项、values 中的各项（空项略过）、timeRange 中的各项
     */
    public List<Map<String, String>> queryReportRows(String sql, String[] types, String[] values, String[] timeRange) {
        // The argument order must match the placeholders in sql: shop first, then the non-blank
        // trimmed types, values and time range. For example, types {"1"," "}, values null and
        // range {"100","200"} give shop, "1", "100", "200".
        ArrayList<String> args = new ArrayList<>();
        args.add(getShopId());
        addArgs(args, types);
        addArgs(args, values);
        addArgs(args, timeRange);
        List<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // NULL columns become "", and every value is read as a string.
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static void addArgs(List<String> args, String[] items) {
        if (items == null) {
            return;
        }
        for (String item : items) {
            if (item != null && !item.trim().isEmpty()) {
                args.add(item.trim());
            }
        }
    }

    /**
     * 支付记录的操作日志（JSON 数组），没有时为 null
     */
    public String queryOperationLog(long recordId) {
        Cursor cursor = getDatabase().rawQuery("SELECT sOperationLog FROM T_ONLINE_PAY WHERE _id = ? AND nShopID = ?",
                new String[]{String.valueOf(recordId), getShopId()});
        try {
            // A missing record and a NULL column both give null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 订单暂存的单据 JSON（下单时间前后一天内）；没有时为 "{}"
     */
    public String queryOrderJson(String orderNo, long dateTime) {
        // Searches 86,400,000 ms on each side. A dateTime of 1,000,000,000 searches from
        // 913,600,000 to 1,086,400,000.
        String json = queryJson(orderNo, dateTime - 86400000L, dateTime + 86400000L);
        return json == null ? "{}" : json;
    }
}
