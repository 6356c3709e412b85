/*
 * Builds and runs the query for one document's payment rows in T_ACCOUNTDOC. appendPayTypeQuery
 * and buildQueryArgs keep the SQL and its three arguments separate, so a prefixed table name can
 * reuse them. loadPayTypes pairs them with an empty prefix and deletion flag 1, against the
 * database chosen by the order time.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;

/**
 * 一张单据的收款方式（T_ACCOUNTDOC 中 sText 为单号的行，已删除的除外）
 */
public class OrderPayTypeModel extends SqlModel {

    public OrderPayTypeModel(Context context) {
        super(context, "T_ACCOUNTDOC");
    }

    /**
     * 查询语句：收款方式 ID、名称、金额和两个备用字段，参数见 {@link #buildQueryArgs}
     *
     * @param prefix 表名前的库名（云端查询用），本地为空
     */
    public void appendPayTypeQuery(StringBuilder sql, String prefix) {
        // Placeholder order is sText, nShopID, then the flag to exclude, matching buildQueryArgs.
        // ifnull makes a null nDeletionFlag count as 0, so only the given flag is excluded.
        sql.append("select nAccountID, sAccountName, ifnull(fAccountAmount, 0) fAccountAmount,")
                .append(" ifnull(nSpareField1, 0) nSpareField1, ifnull(nSpareField2, 0) nSpareField2, sSpareField1 from ")
                .append(prefix).append("T_ACCOUNTDOC where sText=? and nShopID=? and ifnull(nDeletionFlag, 0)<>? order by _id");
    }

    /**
     * @param deletionFlag 不要的删除标记（1 为已删除）
     */
    public String[] buildQueryArgs(String orderNo, int deletionFlag) {
        return new String[]{orderNo, getShopId(), String.valueOf(deletionFlag)};
    }

    /**
     * @param orderTime 单据时间，用来打开保存这段时间数据的数据库
     */
    public ArrayList<PosActivityPayTypeItem> loadPayTypes(String orderNo, String orderTime) {
        // The same parsed time is passed as both start and end.
        long time = com.ixsalia.util.ToastUtil.parseLong(orderTime);
        StringBuilder sql = new StringBuilder();
        appendPayTypeQuery(sql, "");
        ArrayList<PosActivityPayTypeItem> payTypes = new ArrayList<>();
        try (Cursor cursor = getDatabase(time, time).rawQuery(sql.toString(), buildQueryArgs(orderNo, 1))) {
            while (cursor.moveToNext()) {
                // Reads id, amount, name and nSpareField1. nSpareField2 and sSpareField1 are
                // selected but not read here.
                payTypes.add(new PosActivityPayTypeItem(cursor.getInt(0), cursor.getDouble(2), cursor.getString(1), cursor.getLong(3)));
            }
        }
        return payTypes;
    }
}
