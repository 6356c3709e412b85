/*
 * Base for the settings classes: it opens two private SharedPreferences files once per instance
 * and offers typed get/put helpers. Subclasses read and write login values directly on settings.
 * The helpers target only preferences, and each put writes asynchronously with apply.
 */
package com.ixsalia.db.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置的基类。登录相关的值放在 "settings" 文件中，其余设置放在 "ixsalia_preferences" 文件中。
 * 每次写入立即提交，close() 之后不再使用即可。
 */
public class DbPreferenceManager {
    /** 登录信息所在的文件，登录界面也直接读写这个文件 */
    public static final String SETTINGS_FILE = "settings";
    /** 其它设置所在的文件 */
    public static final String PREFERENCES_FILE = "ixsalia_preferences";

    protected final Context context;
    protected final SharedPreferences settings;
    protected final SharedPreferences preferences;

    public DbPreferenceManager(Context context) {
        // Holds the application context when there is one, so the manager does not keep an
        // Activity alive. Otherwise it falls back to the context it was given.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = this.context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        this.preferences = this.context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * 是否允许后台服务运行
     */
    public boolean isBackgroundServiceEnabled() {
        // Reads as enabled when nothing has been stored.
        return preferences.getBoolean("background_service_enabled", true);
    }

    /**
     * 写入都已提交，这里只等待尚未落盘的异步写入完成
     */
    public void close() {
        // Nothing is released here, so both files stay in the process-wide SharedPreferences
        // cache.
        settings.edit().commit();
        preferences.edit().commit();
    }

    /**
     * The helpers touch only preferences. Values in settings are read and written directly by the
     * subclasses.
     */
    protected String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    protected void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read straight
        // after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    protected void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    protected int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    protected void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    protected long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    protected void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
