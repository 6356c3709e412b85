/*
 * Reads two flags from the private "print_settings" preferences into a new PrintSettings. When a
 * key has never been saved, it takes the value found on a freshly built PrintSettings, so the
 * model's constructor decides what an unsaved setting means.
 */
package com.ixsalia.print;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalia.print.model.settings.PrintSettings;

/**
 * 从 SharedPreferences 读取打印设置，没有保存过的项取默认值。
 */
public class PrintSettingsLoader {
    public static final String PREFS_NAME = "print_settings";
    public static final String KEY_PRINT_TAG = "print_tag";
    public static final String KEY_NOTIFY_FAILURE = "notify_failure";

    private final Context context;

    public PrintSettingsLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public PrintSettings load() {
        // This instance is only read for its field values. Changing the defaults in PrintSettings'
        // constructor therefore changes what unsaved keys load as.
        PrintSettings defaults = new PrintSettings();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PrintSettings settings = new PrintSettings();
        settings.setPrintTag(prefs.getBoolean(KEY_PRINT_TAG, defaults.isPrintTag()));
        settings.setNotifyEnabled(prefs.getBoolean(KEY_NOTIFY_FAILURE, defaults.isNotifyEnabled()));
        return settings;
    }
}
