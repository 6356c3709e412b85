/*
 * Reads string settings from T_SHOP_SETTING by shop and key. It returns the default when no row
 * matches or when sValue is null, and closes the cursor in every case.
 */
package com.ixsalia.db.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 店铺设置（T_SHOP_SETTING）的读取
 */
public final class DbSettingUtil {
    /** 是否为连锁会员店铺："1" 是 */
    public static final String KEY_MEMBER_SHOP = "member_shop";

    private DbSettingUtil() {
    }

    public static String getSetting(long shopId, String key, String defValue, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("select sValue from T_SHOP_SETTING where nShopID=? and sKey=?",
                new String[]{String.valueOf(shopId), key});
        try {
            // If a key appears more than once for a shop, only the first row returned is used.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * 店铺的会员是否在连锁店之间共享
     */
    public static boolean isMemberShop(long shopId, SQLiteDatabase database) {
        // Any value other than "1", including a missing row or a null sValue, means false.
        return "1".equals(getSetting(shopId, KEY_MEMBER_SHOP, "0", database));
    }
}
