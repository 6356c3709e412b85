/*
 * Keeps a floating button that slides down out of view on hide() and back to its laid-out position
 * on show(), using translationY animations. The public isShow flag records which state was last
 * asked for, and both methods return at once if already there, so repeated calls from a scroll
 * listener do not restart the animation. setAttributes() resets the state with no animation.
 */
package com.ixsalia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 悬浮在列表上的按钮：hide() 向下滑出屏幕，show() 滑回原位。
 */
public class FloatButton extends AppCompatImageButton {
    /**
     * Length of both the slide-out and the slide-back animations, in milliseconds.
     */
    private static final long DURATION = 200;
    /** 是否显示在原位（没有滑出屏幕） */
    public boolean isShow = true;

    public FloatButton(Context context) {
        super(context);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show() {
        if (isShow) {
            return;
        }
        isShow = true;
        setVisibility(View.VISIBLE);
        // Moves back to translationY 0, so show() undoes any offset that hide() applied.
        animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(DURATION).start();
    }

    public void hide() {
        if (!isShow) {
            return;
        }
        isShow = false;
        int bottomMargin = 0;
        // The margin is added only when the layout params carry margins; otherwise the offset is
        // the height alone.
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            bottomMargin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        // Slides down by its own height plus the bottom margin. For example, 56 px tall with a 16
        // px margin gives 72 px. The button stays VISIBLE while it is offset.
        animate().translationY(getHeight() + bottomMargin).setInterpolator(new AccelerateInterpolator()).setDuration(DURATION).start();
    }
    /**
     * 换了布局位置后调用：回到原位显示
     */
    public void setAttributes() {
        // The running animation is cancelled first so it cannot overwrite the reset translation
        // after this returns.
        animate().cancel();
        setTranslationY(0);
        isShow = true;
    }
}
