package com.ixsalia.db.model;

import android.content.Context;
import android.database.Cursor;

/**
 * 导购员（T_USER 中的员工）
 */
public class GuiderUserDao extends SqlModel {

    public GuiderUserDao(Context context) {
        super(context, "T_USER");
    }

    /**
     * 当前店铺中该员工的手机号，没有时为空串
     */
    public String getPhone(String userId) {
        if (userId == null || userId.isEmpty()) {
            return "";
        }
        Cursor cursor = getDatabase().rawQuery("select ifnull(sUserPhone, '') from T_USER where _id=? and nShopID=?",
                new String[]{userId, getShopId()});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }
}
