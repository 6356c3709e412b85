package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.model.SqlModel;

/**
 * 税率表（T_TAX）
 */
public class TaxDao extends SqlModel {

    public TaxDao(Context context) {
        super(context, "T_TAX");
    }

    /**
     * 当前店铺中的税率，没有时为 null。nSpareField1 为计税方式：1 价内税，0 价外税。
     */
    public TaxEntity getTax(long id) {
        Cursor cursor = getDatabase().rawQuery("select _id, sName, fValue, ifnull(nSpareField1, 0) from T_TAX "
                + "where _id=? and nShopID=?", new String[]{String.valueOf(id), getShopId()});
        try {
            if (cursor.moveToFirst()) {
                return new TaxEntity(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getInt(3));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
