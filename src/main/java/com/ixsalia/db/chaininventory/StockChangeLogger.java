/*
 * Reads a product's current stock from T_PRODUCT and writes stock-change lines into T_PRODUCTDOC,
 * keeping the reason for a failed write in errorMessage.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.model.SqlModel;

/**
 * 商品库存：历次库存变动累计的结果（T_PRODUCT.nStockQty）；连锁库存的库存变化记录（每次变化一条商品流水）
 */
public class StockChangeLogger extends SqlModel {
    private String errorMessage = "";

    public StockChangeLogger(Context context) {
        super(context, "T_PRODUCT");
    }

    /**
     * 商品 productId 现在的库存，没有这个商品时为 0
     */
    public double sumDifference(long productId) {
        // sum over no matching rows is NULL, so ifnull turns a missing product into 0. With one
        // row per _id and shop, the sum is just that row's nStockQty.
        try (Cursor cursor = getDatabase().rawQuery("SELECT ifnull(sum(nStockQty), 0) FROM T_PRODUCT WHERE _id = ? AND nShopID = ?",
                new String[]{String.valueOf(productId), getShopId()})) {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }

    /**
     * 记下一次库存变化
     *
     * @param product      商品、变化的数量和单价
     * @param transacType  流水类型（如 100015 退货入库）
     * @param productDocId 引起变化的商品流水
     * @param id           记录 ID
     */
    public boolean logChange(ProductEntity product, String transacType, long productDocId, long id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        // nSpareField3 links this line to the product-document line that caused the change.
        values.put("nSpareField3", productDocId);
        values.put("nProductTransacType", transacType);
        values.put("nProductID", product.getID());
        values.put("sProductName", product.getName());
        // The quantity comes from the public quantity field, while name and price come from
        // getters.
        values.put("nProductQty", product.quantity);
        values.put("fPrice", product.getPrice());
        values.put("nDateTime", System.currentTimeMillis());
        values.put("nSpareField1", 1);
        // The table is named here rather than taken from getTableName, which is T_PRODUCT for this
        // class.
        if (getDatabase().insert("T_PRODUCTDOC", null, values) == -1) {
            errorMessage = "库存变化记录写入失败";
            return false;
        }
        return true;
    }

    /**
     * Set only on failure and never reset, so after a later success it still shows the old reason.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
