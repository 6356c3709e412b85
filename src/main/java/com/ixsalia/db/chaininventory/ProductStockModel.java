/*
 * Overwrites one product's stock quantity in T_PRODUCT for the current shop and flags it for
 * upload.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;

import com.ixsalia.db.model.SqlModel;

/**
 * 商品库存（T_PRODUCT.nStockQty）
 */
public class ProductStockModel extends SqlModel {

    public ProductStockModel(Context context) {
        super(context, "T_PRODUCT");
    }

    /**
     * 把商品的库存改为 quantity，并标记为待上传
     */
    public boolean updateStockQuantity(double quantity, long productId) {
        ContentValues values = new ContentValues();
        values.put("nStockQty", quantity);
        values.put("nIsUpdated", 0);
        values.put("nOperationTime", System.currentTimeMillis());
        // Returns false when no row matches the product ID in this shop. The old quantity is
        // replaced, not added to.
        return getDatabase().update(getTableName(), values, "_id = ? AND nShopID = ?",
                new String[]{String.valueOf(productId), getShopId()}) > 0;
    }
}
