/*
 * Writes one T_INVENTORY_RECORD row for a counted product. ProductSku getters carry other meanings
 * here, as the parameter notes give them. The same recordTime value becomes both _id and
 * nDateTime. The result is true unless SQLiteDatabase.insert reports -1.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;

import com.ixsalia.db.entity.ProductSku;
import com.ixsalia.db.model.SqlModel;

/**
 * 盘点记录（T_INVENTORY_RECORD）：确认盘点时每个商品一行，记下盘点单号、盘点前库存、盘点数量和原因
 */
public class InventoryRecordModel extends SqlModel {

    public InventoryRecordModel(Context context) {
        super(context, "T_INVENTORY_RECORD");
    }

    /**
     * @param product    盘点的商品：createTime 商品 ID，unitPrice 盘点前库存，quantity 盘点数量，count 原因
     * @param recordTime 记录 ID 及时间
     */
    public boolean insertRecord(ProductSku product, String orderNo, long recordTime) {
        ContentValues values = new ContentValues();
        values.put("_id", recordTime);
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("sOrderNo", orderNo);
        // Product id, stock before the count, counted quantity and reason come from createTime,
        // unitPrice, quantity and count. Sale and purchase prices are stored as they are.
        values.put("nProductID", product.getCreateTime());
        values.put("sProductName", product.getName());
        values.put("sBarcode", product.getBarcode());
        values.put("fStockQuantity", product.getUnitPrice());
        values.put("fQuantity", product.getQuantity());
        values.put("nInventoryReason", product.getCount());
        values.put("fSalePrice", product.getSalePrice());
        values.put("fStockPrice", product.getPurchasePrice());
        values.put("nDateTime", recordTime);
        return getDatabase().insert(getTableName(), null, values) != -1;
    }
}
