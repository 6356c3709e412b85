/*
 * Base click listener: each click is tracked, then the hosting activity's current Intent goes to
 * isChecked and, only if that returns true, to proceed. Subclasses supply the check and extend
 * proceed to move on to the next screen.
 */
package com.ixsalia.cloudservice.check;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixsalia.track.util.TrackViewHelper;

/**
 * 页面上“继续”类按钮的点击处理：先用 isChecked() 检查能否继续（参数是页面收到的 Intent），
 * 可以时调用 proceed()。不满足条件时什么也不做。
 */
public abstract class ActivityClickHandler implements View.OnClickListener {
    protected final Activity activity;

    public ActivityClickHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        // The Intent is read at click time, so if the activity replaced it with setIntent, the new
        // one is checked.
        Intent intent = activity.getIntent();
        if (isChecked(intent)) {
            proceed(intent);
        }
    }

    protected abstract boolean isChecked(Intent intent);

    /**
     * 继续之前收起软键盘，子类在此之后打开下一个页面。
     */
    protected void proceed(Intent intent) {
        // Overrides should call super first so the keyboard is hidden before the next screen
        // opens; with no focused view there is nothing to hide.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }
}
