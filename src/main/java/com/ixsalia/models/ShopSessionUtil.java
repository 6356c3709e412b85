/*
 * Returns the current cashier session id, kept in private shared preferences with the shop/user
 * pair that owns it. Each call reads the shop id and user name from the application's database
 * helper. If that pair differs from the stored owner, or no id is stored, a new id is created and
 * saved. Ids therefore last across restarts until another user or shop is logged in.
 */
package com.ixsalia.models;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;

/**
 * 收银会话：当前店铺、当前收银员的会话 id，记在单据上以区分不同的收银会话。
 * 同一收银员在同一店铺的会话 id 保持不变，换人或换店后生成新的。
 */
public final class ShopSessionUtil {
    private static final String PREFERENCES = "shop_session";

    private ShopSessionUtil() {
    }

    /**
     * 当前会话 id；还没有登录店铺时为 null
     */
    @Nullable
    public static synchronized String getSessionId() {
        String shopId = String.valueOf(RootApplication.getDbHelper().getShopId());
        String userName = RootApplication.getDbHelper().getUserName();
        // Without a user name there is no session, and null is returned without touching the
        // preferences.
        if (shopId.isEmpty() || userName == null || userName.isEmpty()) {
            return null;
        }
        // Shop 12 and user "cashier1" give the owner "12/cashier1"; a change to either part forces
        // a new id.
        String owner = shopId + "/" + userName;
        SharedPreferences preferences = RootApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String sessionId = preferences.getString("session_id", null);
        if (sessionId == null || !owner.equals(preferences.getString("owner", null))) {
            // The id is the shop id plus the creation time, such as "12-" followed by the current
            // millis; the synchronized method keeps two threads from creating different ids for
            // the same owner.
            sessionId = shopId + "-" + System.currentTimeMillis();
            // commit writes synchronously, so the new id is stored before it is returned.
            preferences.edit().putString("owner", owner).putString("session_id", sessionId).commit();
        }
        return sessionId;
    }
}
