/*
 * Reads the cursor's current row column by column through three helpers. Each helper falls back to
 * a default when its column is absent from the result or holds SQL NULL, so narrower queries map
 * without errors.
 */
package com.ixsalia.pos;

import android.database.Cursor;

import com.ixsalia.db.entity.VipEntity;

/**
 * 会员表 (T_BPARTNER) 的一行转成 VipEntity
 * <p>
 * 查询结果里没有的列 (如联查的等级名称 sRankName、折扣 fDiscount) 保持默认值。
 */
public class VipEntityMapper {

    private VipEntityMapper() {
    }

    /**
     * 读取游标当前行, 不移动游标
     */
    public static VipEntity fromCursor(Cursor cursor) {
        VipEntity vip = new VipEntity();
        vip.ID = getLong(cursor, "_id", 0);
        vip.card = getString(cursor, "sNumber");
        vip.name = getString(cursor, "sName");
        vip.phone = getString(cursor, "sContactMobilePhone");
        vip.balance = getDouble(cursor, "fAmount", 0);
        // Points are read as a double and then cast, which drops the fraction, so 12.9 becomes 12.
        vip.point = (long) getDouble(cursor, "fPoints", 0);
        vip.belongShopID = getLong(cursor, "nShopID", 0);
        vip.levelNumber = getLong(cursor, "nRankID", 0);
        vip.levelName = getString(cursor, "sRankName");
        // The fallback is the entity's own initial discount, so a row without a usable fDiscount
        // leaves that value as it was.
        vip.discount = getDouble(cursor, "fDiscount", vip.discount);
        return vip;
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column that is not in the result, and the check below
        // turns that into null.
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getLong(index);
    }

    private static double getDouble(Cursor cursor, String column, double defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getDouble(index);
    }
}
