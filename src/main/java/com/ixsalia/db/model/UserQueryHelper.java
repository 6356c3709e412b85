package com.ixsalia.db.model;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.UserEntity;
import com.ixsalia.rhodolite.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 店铺用户（T_USER）的查询
 */
public class UserQueryHelper extends SqlModel {

    public UserQueryHelper(Context context) {
        super(context, "T_USER");
    }

    /**
     * 当前用户的类型，店长为空串
     */
    public String getUserType() {
        Cursor cursor = getDatabase().rawQuery("select ifnull(sUserType, '') from T_USER where _id=? and nShopID=?",
                new String[]{getUserId(), getShopId()});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * 该用户所在店铺的店长账号
     */
    public ArrayList<UserEntity> queryUsers(String userId) {
        ArrayList<UserEntity> users = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select _id, sUserName, sUserPhone, ifnull(sUserType, '') from T_USER "
                        + "where nShopID=(select nShopID from T_USER where _id=? limit 1) and ifnull(sUserType, '')='' "
                        + "and (sIsActive is null or sIsActive<>'N')",
                new String[]{userId});
        try {
            while (cursor.moveToNext()) {
                users.add(new UserEntity(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    /**
     * 本店有效的用户；showAll 时第一项为 id 0 的"全部"
     */
    public ArrayList<UserEntity> getUsers(boolean showAll) {
        ArrayList<UserEntity> users = new ArrayList<>();
        if (showAll) {
            users.add(new UserEntity(0, context.getString(R.string.pay_type_all), "", ""));
        }
        for (HashMap<String, String> user : getUserList()) {
            users.add(new UserEntity(Long.parseLong(user.get("id")), user.get("name"), user.get("phone"), ""));
        }
        return users;
    }

    /**
     * 本店有效的用户，每项含 "id"、"name"（用户名）、"phone"（手机号）
     */
    public ArrayList<HashMap<String, String>> getUserList() {
        ArrayList<HashMap<String, String>> users = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select _id, ifnull(sUserName, ''), ifnull(sUserPhone, '') from T_USER "
                + "where nShopID=? and (sIsActive is null or sIsActive<>'N') order by _id", new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> user = new HashMap<>();
                user.put("id", cursor.getString(0));
                user.put("name", cursor.getString(1));
                user.put("phone", cursor.getString(2));
                users.add(user);
            }
        } finally {
            cursor.close();
        }
        return users;
    }
}
