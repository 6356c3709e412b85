package com.ixsalia.pos.settings;

import android.app.Activity;
import android.content.Intent;

import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.common.ToastUtil;

/**
 * Click listener that starts activityClass only for the owner account. Any other account gets a
 * no-permission toast and nothing starts.
 */
public class OwnerOnlyIntentGuard extends ActivityStartClickListener {
    private Activity activity;
    private boolean isOwner = false;
    public OwnerOnlyIntentGuard(Activity activity,Class<?> activityClass,boolean isOwner) {
        super(activity, activityClass);
        this.activity = activity;
        this.isOwner = isOwner;
    }

    // Returning true blocks the activity from being started
    @Override
    protected boolean shouldIntercept(Intent intent) {
        if (!isOwner) {
            ToastUtil.instance.showToast(activity, "非老板账号，无权限！");
            return true;
        }
        return false;
    }
}
