/*
 * Reads the locally stored weshop settings by delegating to the shared WeshopSettingsManager; each
 * getInstance call builds a new wrapper around that shared manager.
 */
package com.ixsalia.pos.industry.weiorder;

import android.content.Context;

import com.ixsalia.db.entity.WeshopSettings;

/**
 * 微店: 开通设置见 {@link WeshopSettingsManager}
 */
public class WeshopHelper {

    private final WeshopSettingsManager settingsManager;

    private WeshopHelper(Context context) {
        settingsManager = WeshopSettingsManager.getInstance(context);
    }

    public static WeshopHelper getInstance(Context context) {
        return new WeshopHelper(context);
    }

    public WeshopSettings getSettings() {
        return settingsManager.getSettings();
    }
}
