/*
 * Adds the customer-display auto-show option on top of the full settings manager, using the same
 * preferences file.
 */
package com.ixsalia.db.preference;

import android.content.Context;

import com.ixsalia.db.prefs.IxsaliaPreferenceManager;

/**
 * 收银界面和客显屏读取的偏好设置，与 {@link IxsaliaPreferenceManager} 是同一份设置
 */
public class PosPreferenceManager extends IxsaliaPreferenceManager {

    public PosPreferenceManager(Context context) {
        super(context);
    }

    /**
     * 客显屏自动显示购物车中的商品
     */
    public boolean isAutoShowProducts() {
        // Read directly but written through putBoolean. Both use the same key, which defaults to
        // true.
        return preferences.getBoolean("dual_screen_auto_show_products", true);
    }

    public void setAutoShowProducts(boolean show) {
        putBoolean("dual_screen_auto_show_products", show);
    }
}
