/*
 * Reads and flags the product lines of one order in T_PRODUCTDOC, leaving out the three fee
 * transaction types through a shared filter. getSyncRecords returns the lines of the current shop
 * still marked nIsUpdated 0, and markSynced sets the flag to 1 for the order's lines once they are
 * uploaded, so the two are meant to be called in that order. Both methods pass times to
 * getDatabase, so callers must give times that select the database holding the order.
 */
package com.ixsalia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.chaininventory.ProductDocModel_V2;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单的商品明细流水：T_PRODUCTDOC 中除费用行（100045、100060、100068）以外的行
 */
public class ProductDocDetailModel extends BaseModel {
    /**
     * Shared by both methods so the lines read for upload and the lines marked as uploaded cover
     * the same transaction types.
     */
    private static final String DETAIL_TYPES = "nProductTransacType NOT IN (100045, 100060, 100068)";

    public ProductDocDetailModel(Context context) {
        super(context, "T_PRODUCTDOC");
    }

    /**
     * 订单中尚未上传的商品明细行
     *
     * @param orderTime 订单时间，用来选择数据库
     */
    public List<ProductDocModel_V2.Row> getSyncRecords(String orderNo, long orderTime) {
        List<ProductDocModel_V2.Row> rows = new ArrayList<>();
        // The order time is passed as both arguments; lines already flagged 1 are skipped, so a
        // call after markSynced returns an empty list.
        Cursor cursor = getDatabase(orderTime, orderTime).rawQuery("SELECT * FROM T_PRODUCTDOC WHERE sOrderNo = ?"
                + " AND nShopID = ? AND nIsUpdated = 0 AND " + DETAIL_TYPES, new String[]{orderNo, getShopId()});
        try {
            while (cursor.moveToNext()) {
                ProductDocModel_V2.Row row = new ProductDocModel_V2.Row();
                // Each row object is filled from the cursor's current position before it is added.
                SqlModel.fillRow(cursor, row);
                rows.add(row);
            }
        } finally {
            // Closed in finally so the cursor is released even if filling a row throws.
            cursor.close();
        }
        return rows;
    }

    /**
     * 订单的商品明细行已上传
     *
     * @param originTime 原订单时间，用来选择数据库
     * @param time       本次操作时间
     */
    public boolean markSynced(String orderNo, long originTime, long time) {
        ContentValues values = new ContentValues();
        values.put("nIsUpdated", 1);
        // There is no nIsUpdated condition, so lines already flagged are set to 1 again and stay
        // unchanged.
        return getDatabase(originTime, time).update("T_PRODUCTDOC", values,
                "sOrderNo = ? AND nShopID = ? AND " + DETAIL_TYPES, new String[]{orderNo, getShopId()}) >= 0;
    }
}
