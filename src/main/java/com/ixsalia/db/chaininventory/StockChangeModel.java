/*
 * Writes one T_PRODUCTDOC line for a stock gain or loss. The order number, reason and prior stock
 * are copied from the matching T_INVENTORY_RECORD row of this shop.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.model.SqlModel;

/**
 * 库存变动（T_PRODUCTDOC）：盘点的盈亏记为一条库存流水，单号、原因和变动前库存取自盘点记录
 */
public class StockChangeModel extends SqlModel {

    public StockChangeModel(Context context) {
        super(context, "T_PRODUCTDOC");
    }

    /**
     * @param product    商品 ID、名称、进货价和变动数量（正数）
     * @param type       库存变动类型：100004 增加，其他为减少
     * @param recordTime 盘点记录（InventoryRecordModel）的 ID
     * @param changeTime 库存流水的 ID 及时间
     */
    public boolean addStockChange(ProductEntity product, String type, long recordTime, long changeTime) {
        ContentValues values = new ContentValues();
        try (Cursor record = getDatabase().rawQuery("SELECT sOrderNo, nInventoryReason, fStockQuantity FROM T_INVENTORY_RECORD"
                + " WHERE _id = ? AND nShopID = ?", new String[]{String.valueOf(recordTime), getShopId()})) {
            // With no matching count record, nothing is written and the method returns false.
            if (!record.moveToFirst()) {
                return false;
            }
            values.put("sOrderNo", record.getString(0));
            values.put("nPhysicalInventoryID", record.getInt(1));
            values.put("nStockQty", record.getDouble(2));
        }
        // changeTime serves as _id, nDateTime and nOperationTime, so two changes with the same
        // changeTime share an ID.
        values.put("_id", changeTime);
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("nProductTransacType", type);
        values.put("nProductID", product.getID());
        values.put("sProductName", product.getName());
        // The quantity is expected to be positive; the direction comes from type, not from the
        // sign.
        values.put("nProductQty", product.getQuantity());
        values.put("fPrice", product.getCostPrice());
        // For example, quantity 3 at cost 2.5 gives fStockAmount 7.5.
        values.put("fStockAmount", product.getQuantity() * product.getCostPrice());
        // Type "100004" gets direction 300001, and every other type, null included, gets 300002.
        values.put("nStcokDirection", "100004".equals(type) ? 300001 : 300002);
        values.put("nDateTime", changeTime);
        values.put("nDeletionFlag", 0);
        values.put("nOperationTime", changeTime);
        values.put("nIsUpdated", 0);
        return getDatabase().insert(getTableName(), null, values) != -1;
    }
}
