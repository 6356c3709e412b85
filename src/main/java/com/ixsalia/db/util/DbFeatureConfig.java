/*
 * Stores one feature switch in the private "db_feature" preferences, off by default. The single
 * instance is created on the first getInstance call, using double-checked locking on the volatile
 * field and the context from DbApplication.getAppContext().
 */
package com.ixsalia.db.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalia.db.DbApplication;

/**
 * 数据层功能开关
 */
public class DbFeatureConfig {
    private static volatile DbFeatureConfig instance;

    private final SharedPreferences preferences;

    private DbFeatureConfig(Context context) {
        preferences = context.getSharedPreferences("db_feature", Context.MODE_PRIVATE);
    }

    public static DbFeatureConfig getInstance() {
        if (instance == null) {
            synchronized (DbFeatureConfig.class) {
                if (instance == null) {
                    instance = new DbFeatureConfig(DbApplication.getAppContext());
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return preferences.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        // apply writes to disk in the background, but isEnabled sees the new value at once.
        preferences.edit().putBoolean("enabled", enabled).apply();
    }
}
