/*
 * Checks a phone and password against active local accounts, using UserLoginDb's connection and
 * password digest.
 */
package com.ixsalia.db.base;

import android.content.Context;
import android.database.Cursor;

/**
 * 按保存的登录信息核对本地账号
 */
public class PlatformUserDao extends UserLoginDb {

    public PlatformUserDao(Context context) {
        super(context);
    }

    /**
     * @return {用户 ID, 店铺 ID}，账号或密码不符时为 {0, 0}
     */
    public long[] queryUser(String phone, String password) {
        // Returns {user ID, shop ID}, the reverse order of UserLoginDb.queryAccount. Rows with
        // sIsActive 'N' are skipped, and with no ORDER BY any matching row may come first.
        Cursor cursor = getDatabase().rawQuery("select _id, nShopID from T_USER where sUserPhone=? and sUserPassword=? "
                        + "and (sIsActive is null or sIsActive<>'N') limit 1",
                new String[]{phone, digestPassword(password)});
        try {
            if (cursor.moveToFirst()) {
                return new long[]{cursor.getLong(0), cursor.getLong(1)};
            }
            return new long[]{0L, 0L};
        } finally {
            cursor.close();
        }
    }
}
