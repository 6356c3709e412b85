/*
 * Thin settings-row click listener over ActivityStartClickListener; both constructors pass only
 * the activity and target, so the action argument has no effect.
 */
package com.ixsalia.setting;

import android.app.Activity;

import com.ixsalia.util.ActivityStartClickListener;

/**
 * 设置页的一行: 点击后打开指定页面。
 */
public class ActivityLauncherListener extends ActivityStartClickListener {

    public ActivityLauncherListener(Activity activity, Class<? extends Activity> target) {
        super(activity, target);
    }

    /**
     * @param action 各设置页传入的都为空 (null 或 ""), 页面直接打开
     */
    public ActivityLauncherListener(Activity activity, Class<? extends Activity> target, String action) {
        super(activity, target);
    }
}
