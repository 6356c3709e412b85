/*
 * Looks up staff rows in T_USER, always filtered by id and the current shop id. It returns empty
 * strings instead of null when the id is blank or no row matches.
 */
package com.ixsalia.db.model;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.basic.RootApplication;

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
        // ifnull turns a NULL phone into an empty string, so the result is not null when a row
        // exists.
        Cursor cursor = getDatabase().rawQuery("select ifnull(sUserPhone, '') from T_USER where _id=? and nShopID=?",
                new String[]{userId, getShopId()});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * 当前店铺中该员工的名称，没有名称时为手机号，没有这个员工时为空串
     */
    public String getUserName(String userId) {
        if (userId == null || userId.isEmpty()) {
            return "";
        }
        Cursor cursor = getDatabase().rawQuery("select ifnull(sUserName, ''), ifnull(sUserPhone, '') from T_USER "
                + "where _id=? and nShopID=?", new String[]{userId, getShopId()});
        try {
            if (!cursor.moveToFirst()) {
                return "";
            }
            // The name wins unless it is empty: a row with name '' and phone '5550' yields '5550',
            // while name 'A' yields 'A'.
            return cursor.getString(0).isEmpty() ? cursor.getString(1) : cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * 登录的员工的名称，规则同 getUserName
     */
    public String getCurrentUserName() {
        // The logged-in user id comes from the application's db helper. A null or empty id yields
        // an empty string.
        return getUserName(RootApplication.getDbHelper().getUserId());
    }

    /**
     * 店铺名称（店铺资料中的名称）
     */
    public String getShopName() {
        return com.ixsalia.util.PayUtil.INSTANCE.getShopName();
    }
}
