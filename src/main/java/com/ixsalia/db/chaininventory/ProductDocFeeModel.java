/*
 * Reads and flags the fee, tax and service-charge lines of one order in T_PRODUCTDOC. Both methods
 * share FEE_TYPES as a filter, so the order's product lines are left out.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单的费用流水：T_PRODUCTDOC 中附加费用/优惠（100045）、税（100060）和服务费（100068）的行
 */
public class ProductDocFeeModel extends SqlModel {
    /**
     * Appended to both queries as raw SQL, so it must stay a complete condition with no
     * parameters.
     */
    private static final String FEE_TYPES = "nProductTransacType in (100045, 100060, 100068)";

    public ProductDocFeeModel(Context context) {
        super(context, "T_PRODUCTDOC");
    }

    /**
     * 订单中尚未上传的费用行
     *
     * @param orderTime 订单时间，用来选择数据库
     */
    public List<ProductDocModel_V2.Row> getSyncRecords(String orderNo, long orderTime) {
        List<ProductDocModel_V2.Row> rows = new ArrayList<>();
        // The result is an empty list when the order has no fee lines left at nIsUpdated 0.
        Cursor cursor = getDatabase(orderTime, orderTime).rawQuery("select * from T_PRODUCTDOC where sOrderNo = ? "
                + "and nShopID = ? and nIsUpdated = 0 and " + FEE_TYPES, new String[]{orderNo, getShopId()});
        try {
            while (cursor.moveToNext()) {
                ProductDocModel_V2.Row row = new ProductDocModel_V2.Row();
                SqlModel.fillRow(cursor, row);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * 订单的费用行已上传
     *
     * @param originTime 原订单时间，用来选择数据库
     * @param time       本次操作时间
     */
    public boolean markSynced(String orderNo, long originTime, long time) {
        // FEE_TYPES is passed as an extra condition, so only the order's fee lines are flagged.
        // The database is chosen from both the original order time and this operation's time.
        return SyncMarks.markSynced(getDatabase(originTime, time), getTableName(), "sOrderNo", orderNo, getShopId(),
                FEE_TYPES);
    }
}
