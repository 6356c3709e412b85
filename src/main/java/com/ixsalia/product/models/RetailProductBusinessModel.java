package com.ixsalia.product.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.preference.ShopPreferenceManager;

/**
 * 零售商品的数据处理
 */
public class RetailProductBusinessModel {
    private final ShopPreferenceManager preferenceManager;

    public RetailProductBusinessModel(Context context) {
        preferenceManager = new ShopPreferenceManager(context);
    }

    /**
     * 库存迁移：没有库存数量的商品记为 0，多规格的父商品库存改为各规格库存之和。
     * 在一个事务中完成。
     *
     * @param cancelled 迁移已取消时不做任何修改
     */
    public void migrateStock(boolean cancelled) {
        if (cancelled) {
            return;
        }
        String shopId = preferenceManager.getShopId();
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        db.beginTransaction();
        try {
            db.execSQL("UPDATE T_PRODUCT SET nStockQty = 0 WHERE nShopID = ? AND nStockQty IS NULL",
                    new Object[]{shopId});
            // t_product_ext1：nSpareField6 为 1 表示父商品，nSpareField4 为所属父商品
            db.execSQL("UPDATE T_PRODUCT SET nStockQty = (SELECT ifnull(sum(c.nStockQty), 0) FROM T_PRODUCT c "
                            + "JOIN T_PRODUCT_EXT1 e ON e._id = c._id AND e.nShopID = c.nShopID "
                            + "WHERE e.nSpareField4 = T_PRODUCT._id AND c._id <> T_PRODUCT._id AND c.nShopID = T_PRODUCT.nShopID) "
                            + "WHERE nShopID = ? AND _id IN (SELECT p._id FROM T_PRODUCT_EXT1 p WHERE p.nShopID = ? AND p.nSpareField6 = 1 "
                            + "AND EXISTS (SELECT 1 FROM T_PRODUCT_EXT1 s WHERE s.nShopID = p.nShopID AND s.nSpareField4 = p._id AND s._id <> p._id))",
                    new Object[]{shopId, shopId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void close() {
        preferenceManager.close();
    }
}
