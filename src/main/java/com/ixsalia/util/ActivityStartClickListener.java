package com.ixsalia.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixsalia.track.util.TrackViewHelper;

/**
 * 点击后打开指定页面。
 */
public class ActivityStartClickListener implements View.OnClickListener {
    private final Activity activity;
    private final Class<?> target;

    public ActivityStartClickListener(Activity activity, Class<?> target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        Intent intent = new Intent(activity, target);
        if (!shouldIntercept(intent)) {
            activity.startActivity(intent);
        }
    }

    /**
     * @return true 时不打开页面
     */
    protected boolean shouldIntercept(Intent intent) {
        return false;
    }
}
