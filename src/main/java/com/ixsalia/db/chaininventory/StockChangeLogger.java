package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.model.SqlModel;

/**
 * 连锁库存的库存变化记录：每次变化一条商品流水（数量、单价，变化前的库存）
 */
public class StockChangeLogger extends SqlModel {
    private String errorMessage = "";

    public StockChangeLogger(Context context) {
        super(context, "T_PRODUCTDOC");
    }

    /**
     * @param product     商品、变化的数量和单价
     * @param transacType 流水类型（如 100015 退货入库）
     * @param productDocId 引起变化的商品流水
     * @param id          记录 ID
     */
    public boolean logChange(ProductEntity product, String transacType, long productDocId, long id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("nSpareField3", productDocId);
        values.put("nProductTransacType", transacType);
        values.put("nProductID", product.getID());
        values.put("sProductName", product.getName());
        values.put("nProductQty", product.quantity);
        values.put("fPrice", product.getPrice());
        values.put("nDateTime", System.currentTimeMillis());
        values.put("nSpareField1", 1);
        if (getDatabase().insert("T_PRODUCTDOC", null, values) == -1) {
            errorMessage = "库存变化记录写入失败";
            return false;
        }
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
