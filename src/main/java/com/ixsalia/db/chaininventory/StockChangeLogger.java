package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.model.SqlModel;

/**
 * 商品库存：历次库存变动累计的结果（T_PRODUCT.nStockQty）
 */
public class StockChangeLogger extends SqlModel {

    public StockChangeLogger(Context context) {
        super(context, "T_PRODUCT");
    }

    /**
     * 商品 productId 现在的库存，没有这个商品时为 0
     */
    public double sumDifference(long productId) {
        try (Cursor cursor = getDatabase().rawQuery("SELECT ifnull(sum(nStockQty), 0) FROM T_PRODUCT WHERE _id = ? AND nShopID = ?",
                new String[]{String.valueOf(productId), getShopId()})) {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }
}
