/*
 * Loads and saves one ReceiptPrintSettings object as JSON under a single SharedPreferences key.
 * load deserializes the stored string anew on each call, so callers get separate objects and must
 * call save for changes to last. One instance is kept per application context, replaced when a
 * different application context is passed.
 */
package com.ixsalia.print.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintSettings;

/**
 * 小票设置，以 JSON 保存在 SharedPreferences（receipt_print_settings / settings）里。
 */
public class ReceiptSettingsStore {
    private static final String TAG = "ReceiptSettingsStore";
    public static final String PREFS_NAME = "receipt_print_settings";
    public static final String KEY_SETTINGS = "settings";

    private static ReceiptSettingsStore instance;

    private final Context context;
    private final Gson gson = new Gson();

    private ReceiptSettingsStore(Context context) {
        // Only the application context is stored, so the singleton does not keep the caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ReceiptSettingsStore getInstance(Context context) {
        // 每个 Application 一个实例（测试里每次都会新建 Application）
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ReceiptSettingsStore(context);
        }
        return instance;
    }

    /**
     * 每次从存储读出；没有或读不出时为默认设置。
     */
    public ReceiptPrintSettings load() {
        String json = prefs().getString(KEY_SETTINGS, null);
        // A missing key, a JSON null, or a parse error (which is logged) all fall through to new
        // default settings.
        if (json != null) {
            try {
                ReceiptPrintSettings settings = gson.fromJson(json, ReceiptPrintSettings.class);
                if (settings != null) {
                    return settings;
                }
            } catch (JsonParseException e) {
                Log.e(TAG, "bad receipt settings: " + json, e);
            }
        }
        return new ReceiptPrintSettings();
    }

    public void save(ReceiptPrintSettings settings) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after save sees the new settings.
        prefs().edit().putString(KEY_SETTINGS, gson.toJson(settings)).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
