/*
 * Tracks a shop's stock-count orders in t_chain_inventory_order. lastSyncTime finds the newest
 * open order, isCheckActive opens a new one only when none is open, and hasPendingOrder closes
 * one. The expected order of calls is to open an order, work against the ID that lastSyncTime
 * returns, then close it with that ID.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.model.ChainInventoryOrderModel;
import com.ixsalia.util.ToastUtil;

import java.util.Date;

/**
 * 门店的库存盘点单（t_chain_inventory_order，nOrderType 0）：同一时间最多一张进行中（nOrderStatus 0）
 */
public class PosOrderModel extends ChainInventoryOrderModel {

    public PosOrderModel(Context context) {
        super(context);
    }

    /**
     * 新建盘点单，ID 为 time；已有进行中的盘点单时不新建，返回 false
     */
    public boolean isCheckActive(long time) {
        // Any open order blocks creation, so as long as orders are opened only here, each shop
        // keeps at most one open order.
        if (lastSyncTime() != 0) {
            return false;
        }
        // The same millisecond value becomes _id, nDateTime and nOperationTime, and lastSyncTime
        // later returns it as the order ID.
        putValue("_id", String.valueOf(time));
        putValue("nShopID", getShopId());
        putValue("sOrderNo", ToastUtil.createOrderNo("PD", new Date(time)));
        putValue("nOrderType", "0");
        putValue("nOrderStatus", "0");
        putValue("nUserID", getUserId());
        putValue("nWarehouseID", getShopId());
        putValue("nDateTime", String.valueOf(time));
        putValue("nOperationTime", String.valueOf(time));
        return save();
    }

    /**
     * 进行中的盘点单的 ID，没有时为 0
     */
    public long lastSyncTime() {
        // The open order with the highest _id wins, and because IDs are creation times that is the
        // latest one opened. A result of 0 means there is none, so 0 can never be used as a real
        // order ID.
        try (Cursor cursor = getDatabase().rawQuery("SELECT _id FROM t_chain_inventory_order WHERE nShopID = ?"
                + " AND nOrderType = 0 AND nOrderStatus = 0 ORDER BY _id DESC LIMIT 1", new String[]{getShopId()})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * 盘点已生效：盘点单 orderId 结束（nOrderStatus 1）
     */
    public boolean hasPendingOrder(long orderId) {
        ContentValues values = new ContentValues();
        values.put("nOrderStatus", 1);
        values.put("nOperationTime", System.currentTimeMillis());
        // The nOrderStatus = 0 condition lets this succeed only once per order. A second call,
        // another shop's order or an unknown ID updates no rows and returns false.
        return getDatabase().update("t_chain_inventory_order", values, "_id = ? AND nShopID = ? AND nOrderStatus = 0",
                new String[]{String.valueOf(orderId), getShopId()}) > 0;
    }
}
