/*
 * Reapplies the language the user saved to an Activity's resources after a configuration change,
 * such as a screen rotation. applyConfiguration reads the stored code from RootApplication's
 * database helper and turns it into a Locale with toLocale. It updates the resources only when
 * that Locale differs from the locale in the incoming configuration.
 */
package com.ixsalia.ui.dialog;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixsalia.basic.RootApplication;

import java.util.Locale;

/**
 * 配置变化(如旋转屏幕)后, 系统会把界面语言恢复为系统语言。
 * 这里按保存的语言重新设置 Activity 的资源配置。
 */
public class LanguageHelper {

    public static void applyConfiguration(Activity activity, Configuration newConfig) {
        Locale locale = toLocale(RootApplication.getDbHelper().getLanguage());
        // When the saved locale already matches, nothing is updated, so repeated configuration
        // changes cost nothing.
        if (locale.equals(newConfig.locale)) {
            return;
        }
        Resources resources = activity.getResources();
        // Builds a copy, so the Configuration object passed in by the caller keeps its own locale.
        Configuration configuration = new Configuration(newConfig);
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * 与 ActivityRoot.selectLanguage 使用相同的语言代码
     */
    private static Locale toLocale(String language) {
        // If no language has been saved, the device default is used, and applyConfiguration then
        // compares it with newConfig.locale.
        if (language == null) {
            return Locale.getDefault();
        }
        switch (language) {
            case "zh":
                return Locale.SIMPLIFIED_CHINESE;
            case "es":
                return new Locale("es", "ES");
            case "fr":
                return Locale.FRANCE;
            case "ar":
                return new Locale("ar", "EG");
            case "th":
                return new Locale("th", "TH");
            case "de":
                return new Locale("de", "DE");
            case "en":
                return Locale.ENGLISH;
            case "in":
                return new Locale("in", "ID");
            // Any code not listed, for example "ja", also falls back to Locale.getDefault().
            default:
                return Locale.getDefault();
        }
    }
}
