/*
 * Loads an order's payment rows from T_ACCOUNTDOC for a shop id supplied by the caller, using the
 * default database. A null nDeletionFlag counts as not deleted. Rows come back in _id order as
 * PosActivityPayTypeItem objects.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;

/**
 * 订单的收款方式（T_ACCOUNTDOC，sText 为订单号）
 */
public class PayTypeDao extends SqlModel {

    public PayTypeDao(Context context) {
        super(context, "T_ACCOUNTDOC");
    }

    /**
     * 订单的各支付方式及金额（作废的除外）
     *
     * @param shopId 订单所属店铺
     */
    public ArrayList<PosActivityPayTypeItem> queryPayTypes(String orderNo, String shopId) {
        ArrayList<PosActivityPayTypeItem> items = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select nAccountID, ifnull(fAccountAmount, 0), sAccountName, "
                        + "ifnull(nSpareField1, 0) from T_ACCOUNTDOC where sText=? and nShopID=? "
                        + "and (nDeletionFlag is null or nDeletionFlag<>1) order by _id",
                new String[]{orderNo, shopId});
        try {
            while (cursor.moveToNext()) {
                // Arguments follow the select order: account id, amount with null read as 0, name,
                // then nSpareField1 with null read as 0.
                items.add(new PosActivityPayTypeItem(cursor.getInt(0), cursor.getDouble(1), cursor.getString(2),
                        cursor.getLong(3)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
