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
    private final Class<? extends Activity> target;

    public ActivityStartClickListener(Activity activity, Class<? extends Activity> target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        activity.startActivity(new Intent(activity, target));
    }
}
