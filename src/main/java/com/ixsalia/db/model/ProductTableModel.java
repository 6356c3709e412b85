/*
 * Reads a product's stock in the current shop, and changes a product's status through ShopModel's
 * flagged update.
 */
package com.ixsalia.db.model;

import android.content.Context;
import android.database.Cursor;

/**
 * 商品库存和状态的读写
 */
public class ProductTableModel extends ShopModel {

    public ProductTableModel(Context context) {
        super(context);
    }

    /**
     * 当前店铺中商品的库存，没有该商品时为 0
     */
    public double getStockQuantity(long productId) {
        Cursor cursor = getDatabase().rawQuery("select nStockQty from T_PRODUCT where _id=? and nShopID=?",
                new String[]{String.valueOf(productId), getShopId()});
        try {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0.0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 修改商品状态并标记为待同步
     */
    public boolean updateProductStatus(String status, String productId) {
        // The value is staged first, then the id-and-shop condition, then executeUpdate runs. That
        // call also raises nUpdateFlag by 2, sets nIsUpdated to 0 and stamps the operation time.
        setColumn("nProductStatus", status);
        setProductIdWhere(productId);
        return executeUpdate();
    }
}
