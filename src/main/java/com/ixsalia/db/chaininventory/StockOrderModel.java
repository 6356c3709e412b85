/*
 * Stamps the shop's in-progress stock-count order with its latest confirmation time; every update
 * is limited to the current shop id taken from the base class.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;

import com.ixsalia.db.model.SqlModel;

/**
 * 进行中的库存盘点单（T_CHAIN_INVENTORY_ORDER，nOrderType 0，nOrderStatus 0）
 */
public class StockOrderModel extends SqlModel {

    public StockOrderModel(Context context) {
        super(context, "T_CHAIN_INVENTORY_ORDER");
    }

    /**
     * 记下盘点单最后一次确认的时间；没有进行中的盘点单时返回 false
     */
    public boolean saveOrder(long recordTime) {
        ContentValues values = new ContentValues();
        values.put("nDateTime", recordTime);
        values.put("nOperationTime", System.currentTimeMillis());
        // Updates every matching row of this shop, not just one, and the result is true when at
        // least one row changed.
        return getDatabase().update(getTableName(), values, "nShopID = ? AND nOrderType = 0 AND nOrderStatus = 0",
                new String[]{getShopId()}) > 0;
    }
}
