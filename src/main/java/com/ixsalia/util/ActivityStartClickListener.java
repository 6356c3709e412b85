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
    /** 小于 0 时不等结果 */
    private final int requestCode;

    public ActivityStartClickListener(Activity activity, Class<?> target) {
        this(activity, target, -1);
    }

    /**
     * 打开的页面关闭后把结果交给 activity 的 onActivityResult
     */
    public ActivityStartClickListener(Activity activity, Class<?> target, int requestCode) {
        this.activity = activity;
        this.target = target;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        Intent intent = new Intent(activity, target);
        if (!shouldIntercept(intent)) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * @return true 时不打开页面
     */
    protected boolean shouldIntercept(Intent intent) {
        return false;
    }
}
