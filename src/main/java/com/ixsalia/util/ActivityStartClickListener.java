/*
 * Click listener that opens a screen, either from a target class or from a ready-made intent,
 * after recording the click with TrackViewHelper. Subclasses can add extras or stop the launch
 * through shouldIntercept, and can veto it through canLaunch. A non-negative requestCode makes the
 * launch a startActivityForResult call.
 */
package com.ixsalia.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixsalia.track.util.TrackViewHelper;

/**
 * 点击后打开指定页面；给了 requestCode 时结果回到 activity 的 onActivityResult。
 */
public class ActivityStartClickListener implements View.OnClickListener {
    private final Activity activity;
    private final Class<?> target;
    private final Intent intent;
    private final int requestCode;

    public ActivityStartClickListener(Activity activity, Class<?> target) {
        // A request code of -1 means no result is expected.
        this(activity, target, -1);
    }

    public ActivityStartClickListener(Activity activity, Class<?> target, int requestCode) {
        this.activity = activity;
        this.target = target;
        // Each constructor sets only one of target and intent; onClick uses the intent when it is
        // present.
        this.intent = null;
        this.requestCode = requestCode;
    }

    public ActivityStartClickListener(Activity activity, Intent intent, int requestCode) {
        this.activity = activity;
        this.target = null;
        this.intent = intent;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        // A class target gets a fresh Intent on each click, so extras added by hooks do not pile
        // up. A supplied intent is reused and keeps whatever earlier clicks added to it.
        Intent next = intent != null ? intent : new Intent(activity, target);
        if (shouldIntercept(next) || !canLaunch(next)) {
            return;
        }
        // Any non-negative value, including 0, starts the screen for a result.
        if (requestCode >= 0) {
            activity.startActivityForResult(next, requestCode);
        } else {
            activity.startActivity(next);
        }
    }

    /**
     * 打开之前调用（可在 intent 中加参数），返回 true 时不打开
     */
    protected boolean shouldIntercept(Intent intent) {
        // shouldIntercept calls beforeStart, which calls beforeStartActivity, and the end of that
        // chain returns false. A subclass may override whichever of the three it prefers, though
        // overriding an earlier one bypasses the later ones.
        return beforeStart(intent);
    }

    /** 同 shouldIntercept */
    protected boolean beforeStart(Intent intent) {
        return beforeStartActivity(intent);
    }

    /** 同 beforeStart */
    protected boolean beforeStartActivity(Intent intent) {
        return false;
    }

    /**
     * 打开之前调用，返回 false 时不打开
     */
    protected boolean canLaunch(Intent targetIntent) {
        return true;
    }
}
