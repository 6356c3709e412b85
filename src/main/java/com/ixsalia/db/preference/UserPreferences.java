/*
 * Adds nothing to ShopPreferenceManager; it offers the same login accessors under another type.
 */
package com.ixsalia.db.preference;

import android.content.Context;

/**
 * 当前登录的店铺和账号，与 {@link ShopPreferenceManager} 是同一份设置
 */
public class UserPreferences extends ShopPreferenceManager {

    public UserPreferences(Context context) {
        super(context);
    }
}
