/*
 * Reads the current login (shop, user, phone, password, auth type) from the settings file. It also
 * keeps a capped per-order reprint counter in the preferences file. The login keys are public so
 * other classes can write the same entries; the getters here only read. getReprintInfo both reads
 * and updates its record, so every call counts as one more print.
 */
package com.ixsalia.db.preference;

import android.content.Context;

import com.ixsalia.db.entity.ReprintInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 当前登录的店铺和账号。键名与登录界面直接写入 "settings" 文件的键一致。
 */
public class ShopPreferenceManager extends DbPreferenceManager {
    public static final String KEY_SHOP_ID = "shop_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_PASSWORD = "user_password";
    public static final String KEY_USER_PHONE = "user_phone";
    public static final String KEY_USER_NAME = "user_name";
    /** 登录方式：0 账号密码 */
    public static final String KEY_AUTH_TYPE = "auth_type";
    /** 上次登录成功的信息，清除当前登录后用于恢复 */
    public static final String KEY_LAST_SHOP_ID = "last_shop_id";
    public static final String KEY_LAST_USER_ID = "last_user_id";
    public static final String KEY_LAST_USER_PHONE = "last_user_phone";
    public static final String KEY_LAST_USER_PASSWORD = "last_user_password";
    /** 补打记录最多保留的订单数 */
    private static final int MAX_REPRINT_ORDERS = 50;

    public ShopPreferenceManager(Context context) {
        super(context);
    }

    public String getShopId() {
        // "-1" means no shop has been stored.
        return settings.getString(KEY_SHOP_ID, "-1");
    }

    public String getUserId() {
        return settings.getString(KEY_USER_ID, "-1");
    }

    /**
     * 用户名（t_user.sUserName），没有时为登录手机号
     */
    public String getUserName() {
        String name = settings.getString(KEY_USER_NAME, "");
        // An empty name falls back to the current phone. If both are missing the result is an
        // empty string.
        return name.isEmpty() ? settings.getString(KEY_USER_PHONE, "") : name;
    }

    /**
     * 登录密码（MD5）
     */
    public String getPassword() {
        return settings.getString(KEY_USER_PASSWORD, "");
    }

    public String getAccountPassword() {
        return getPassword();
    }

    public int getAuthType() {
        return settings.getInt(KEY_AUTH_TYPE, 0);
    }

    /**
     * 最近一次成功登录的账号（手机号），退出登录后仍保留
     */
    public String getLoginUserId() {
        return settings.getString(KEY_LAST_USER_PHONE, "");
    }

    /**
     * 当前登录的手机号
     */
    public String getLoginPhone() {
        return settings.getString(KEY_USER_PHONE, "");
    }

    /**
     * 订单的补打信息：每取一次记一次打印
     */
    public ReprintInfo getReprintInfo(String orderNo) {
        JSONObject records;
        try {
            // Stored JSON that cannot be parsed resets the history instead of failing.
            records = new JSONObject(preferences.getString("reprint_records", "{}"));
        } catch (JSONException e) {
            records = new JSONObject();
        }
        // The first call for an order gives 1, the next gives 2, and so on.
        int times = records.optInt(orderNo, 0) + 1;
        try {
            // Removing the entry first moves the order to the end of the insertion order. It then
            // counts as the newest entry, and the loop below does not evict it.
            records.remove(orderNo);
            // 按写入顺序淘汰最早的记录
            while (records.length() >= MAX_REPRINT_ORDERS) {
                Iterator<String> keys = records.keys();
                records.remove(keys.next());
            }
            records.put(orderNo, times);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The updated map is saved asynchronously. If the put failed, the map is saved without
        // this order.
        preferences.edit().putString("reprint_records", records.toString()).apply();
        // The timestamp is the time of this call.
        return new ReprintInfo(orderNo, times, System.currentTimeMillis());
    }
}
