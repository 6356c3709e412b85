/*
 * Keeps a per-shop retry queue of orders whose upload failed. enqueue adds an order once, and
 * fetchNotUploaded reads the queue in _id order. Uploaded ids are removed with deleteUploaded, and
 * failed ones are bumped with increaseRetryCount. Once an order's nQueryTimes passes
 * MAX_QUERY_TIMES, it drops out of the automatic fetch and deleteOverQueriedTimes removes it.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送失败、等待再次查询的订单（T_UNSYNCED_ORDER）
 */
public class UnsyncedOrderDao extends SqlModel {
    /** 查询次数超过这个数的订单不再保留 */
    private static final int MAX_QUERY_TIMES = 2;

    public UnsyncedOrderDao(Context context) {
        super(context, "T_UNSYNCED_ORDER");
    }

    /**
     * 删除已查询超过两次的订单
     *
     * @return 删除的条数
     */
    public int deleteOverQueriedTimes() {
        // Deletes rows with nQueryTimes above 2, that is 3 or more, for every shop; a null count
        // never matches.
        return getDatabase().delete("T_UNSYNCED_ORDER", "nQueryTimes>?", new String[]{String.valueOf(MAX_QUERY_TIMES)});
    }

    /**
     * 等待上传的一张订单
     */
    public static class UnsyncedOrder {
        public final long id;
        public final String orderNo;
        public final String selfConversionOrderNo;
        /** 已尝试上传的次数 */
        public final int queryTimes;

        public UnsyncedOrder(long id, String orderNo, String selfConversionOrderNo, int queryTimes) {
            this.id = id;
            this.orderNo = orderNo;
            this.selfConversionOrderNo = selfConversionOrderNo == null ? "" : selfConversionOrderNo;
            this.queryTimes = queryTimes;
        }
    }

    /**
     * 把上传失败的订单加入等待队列；同一订单已在队列中时不重复加入
     *
     * @param data 订单的同步数据
     */
    public boolean enqueue(String orderNo, String selfConversionOrderNo, String data) {
        Cursor cursor = getDatabase().rawQuery("select _id from T_UNSYNCED_ORDER where sOrderNo = ? and nShopID = ?",
                new String[]{orderNo, getShopId()});
        try {
            // An order number already queued for this shop returns true without replacing its data
            // or resetting its count.
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("nShopID", getShopId());
        values.put("sOrderNo", orderNo);
        values.put("sSelfConversionOrderNo", selfConversionOrderNo);
        values.put("sData", data);
        values.put("nQueryTimes", 0);
        values.put("nCreateTime", System.currentTimeMillis());
        return getDatabase().insert("T_UNSYNCED_ORDER", null, values) != -1;
    }

    /**
     * 本店等待上传的订单，按加入的先后
     *
     * @param includeOverTried true 包括已多次上传失败的订单（手动上传），false 只取尝试次数未超过上限的
     */
    public List<UnsyncedOrder> fetchNotUploaded(boolean includeOverTried) {
        // Without includeOverTried, only rows with 0 to 2 attempts are read, a null count counting
        // as 0, so after three failed attempts an order is left for manual upload or cleanup.
        String sql = "select _id, sOrderNo, sSelfConversionOrderNo, ifnull(nQueryTimes, 0) from T_UNSYNCED_ORDER "
                + "where nShopID = ?" + (includeOverTried ? "" : " and ifnull(nQueryTimes, 0) <= " + MAX_QUERY_TIMES)
                + " order by _id";
        List<UnsyncedOrder> orders = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                orders.add(new UnsyncedOrder(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return orders;
    }

    /**
     * 删除已上传的订单
     *
     * @return 删除的条数
     */
    public int deleteUploaded(List<Long> ids) {
        int count = 0;
        for (Long id : ids) {
            // Deletes by _id alone, one statement per id, and sums the rows actually removed.
            count += getDatabase().delete("T_UNSYNCED_ORDER", "_id = ?", new String[]{String.valueOf(id)});
        }
        return count;
    }

    /**
     * 上传失败的订单尝试次数加一
     *
     * @return 更新的条数
     */
    public int increaseRetryCount(List<Long> ids) {
        int count = 0;
        for (Long id : ids) {
            // A null count becomes 1 after the first failure. execSQL gives no row count, so the
            // result is the number of ids passed, whether or not they matched.
            getDatabase().execSQL("update T_UNSYNCED_ORDER set nQueryTimes = ifnull(nQueryTimes, 0) + 1 where _id = ?",
                    new Object[]{id});
            count++;
        }
        return count;
    }

    /**
     * 本店等待上传的订单数
     */
    public int countPending() {
        Cursor cursor = getDatabase().rawQuery("select count(*) from T_UNSYNCED_ORDER where nShopID = ?",
                new String[]{getShopId()});
        try {
            // Counts every queued order of the shop, including those past the retry limit.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
