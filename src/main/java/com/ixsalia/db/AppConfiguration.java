package com.ixsalia.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 只需执行一次的数据任务的完成标记
 */
public class AppConfiguration {
    private static volatile AppConfiguration instance;

    private final SharedPreferences preferences;

    private AppConfiguration(Context context) {
        preferences = context.getSharedPreferences("app_configuration", Context.MODE_PRIVATE);
    }

    public static AppConfiguration getInstance() {
        if (instance == null) {
            synchronized (AppConfiguration.class) {
                if (instance == null) {
                    instance = new AppConfiguration(DbApplication.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * 需要更新的商品 ID 是否已上传
     */
    public boolean isSettingUploaded() {
        return preferences.getBoolean("setting_uploaded", false);
    }

    public long getUpdateIdsTime() {
        return preferences.getLong("update_ids_time", 0L);
    }

    public void setUpdateIdsTime(long time) {
        preferences.edit().putLong("update_ids_time", time).apply();
    }

    public boolean isErrorRecordsInitialized() {
        return preferences.getBoolean("error_records_initialized", false);
    }

    public void setErrorRecordsInitialized(boolean initialized) {
        preferences.edit().putBoolean("error_records_initialized", initialized).apply();
    }

    /**
     * 本机下一个自动生成的条码（云端取号失败时使用）
     */
    public long getLocalBarcode() {
        return LQKConfiguration.getInstance().getAutoBarcode();
    }
}
