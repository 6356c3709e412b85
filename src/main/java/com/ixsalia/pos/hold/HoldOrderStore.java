/*
 * Reads and soft-deletes held orders stored in T_ORDER, with one row per item. query groups the
 * current shop's active rows by order number into Summary objects, newest first. delete marks the
 * rows inactive and flags them for upload, records the change with DbSyncUtil, and sends a
 * broadcast so the cashier screen refreshes its held-order count.
 */
package com.ixsalia.pos.hold;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.sync.DbSyncUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 挂单列表的读取和删除 (T_ORDER: 每个商品一行, 同一订单号的有效行组成一张挂单)
 */
class HoldOrderStore {

    /**
     * 一张挂单的概要
     */
    static class Summary {
        final String orderNo;
        /**
         * Null when every row of the order has a null nOrderID.
         */
        final Long orderId;
        final String name;
        final String tableNumbers;
        final long time;
        final double quantity;
        final double amount;

        Summary(String orderNo, Long orderId, String name, String tableNumbers, long time, double quantity, double amount) {
            this.orderNo = orderNo;
            this.orderId = orderId;
            this.name = name;
            this.tableNumbers = tableNumbers;
            this.time = time;
            this.quantity = quantity;
            this.amount = amount;
        }
    }

    private HoldOrderStore() {
    }

    /**
     * 本店的挂单, 新的在前
     */
    static List<Summary> query() {
        List<Summary> result = new ArrayList<>();
        // Aggregates per order. max picks a non-null id, name and tables, min(nDateTime) gives the
        // earliest item time and sorts the list, and quantities and amounts are summed. Example:
        // rows with qty 2 at 5.00 and qty 1 at 3.00 give quantity 3 and amount 8.00.
        try (Cursor cursor = database().rawQuery("select sOrderNo, max(nOrderID), max(sOrderName), max(sTableNumbers), "
                        + "min(nDateTime) as t, sum(nProductQty), sum(fAmount) from T_ORDER "
                        + "where nShopID=? and sIsActive='Y' and sOrderNo is not null group by sOrderNo order by t desc",
                new String[]{RootApplication.getDbHelper().getShopId()})) {
            while (cursor.moveToNext()) {
                // isNull is checked first because getLong would turn a null id into 0.
                result.add(new Summary(cursor.getString(0), cursor.isNull(1) ? null : cursor.getLong(1),
                        cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getDouble(5), cursor.getDouble(6)));
            }
        }
        return result;
    }

    /**
     * 删除挂单 (行标为无效), 记下变更等待上传
     */
    static void delete(String orderNo) {
        ContentValues values = new ContentValues();
        values.put("sIsActive", "N");
        // nIsUpdated 0 marks the rows as changed and still to upload, and nOperationTime stamps
        // when the change happened.
        values.put("nIsUpdated", 0);
        values.put("nOperationTime", System.currentTimeMillis());
        database().update("T_ORDER", values, "sOrderNo=? and nShopID=?",
                new String[]{orderNo, RootApplication.getDbHelper().getShopId()});
        DbSyncUtil.instance.recordChange(orderNo, DbSyncUtil.OPERATE_DELETE, DbSyncUtil.DATA_PENDING_ORDER, "删除挂单");
        // 收银界面更新挂单数量
        Context context = RootApplication.getInstance();
        // setPackage limits the broadcast to receivers in this app's own package.
        context.sendBroadcast(new Intent("pos_activity_change_data_takeorderscount").setPackage(context.getPackageName()));
    }

    private static SQLiteDatabase database() {
        return IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
    }
}
