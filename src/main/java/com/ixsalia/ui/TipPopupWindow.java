/*
 * Shows a hint bubble that can close when tapped, or close itself 5 seconds after being shown.
 * Both show methods schedule the timer through one stored Runnable on the bubble view. dismiss()
 * removes that Runnable, so a bubble closed early gets no late second dismiss.
 */
package com.ixsalia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixsalia.milestone.HintPopup;

/**
 * 提示气泡，可选点一下关闭、显示几秒后自动关闭，气泡颜色可改。
 */
public class TipPopupWindow extends HintPopup {
    /**
     * How long a bubble stays up before it closes itself, in milliseconds. Used only when
     * autoDismiss is true.
     */
    private static final long AUTO_DISMISS_DELAY = 5000;

    private final boolean autoDismiss;
    /**
     * Kept in a field so the same instance can be passed to removeCallbacks.
     */
    private final Runnable dismissTask = this::dismiss;

    /**
     * @param heightDp       高度，单位 dp
     * @param widthDp        宽度，单位 dp
     * @param dismissOnClick 点气泡时关闭
     * @param autoDismiss    显示 5 秒后自动关闭
     */
    public TipPopupWindow(Context context, CharSequence text, int heightDp, int widthDp, @DrawableRes int backgroundRes,
                          boolean dismissOnClick, boolean autoDismiss) {
        super(context, text, heightDp, widthDp, backgroundRes);
        this.autoDismiss = autoDismiss;
        if (dismissOnClick) {
            hintView.setOnClickListener(v -> dismiss());
        }
    }

    /** 把气泡背景染成这个颜色 */
    public void setBubbleColor(@ColorInt int color) {
        Drawable background = hintView.getBackground();
        // A view with no background is left as is.
        if (background != null) {
            // mutate() gives this bubble its own drawable state, so the tint does not spread to
            // other views that use the same background resource.
            Drawable tinted = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(tinted, color);
            hintView.setBackground(tinted);
        }
    }

    @Override
    public void showAtLocation(android.view.View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The timer starts only after the popup is actually shown.
        scheduleAutoDismiss();
    }

    @Override
    public void showAsDropDown(android.view.View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        scheduleAutoDismiss();
    }

    @Override
    public void dismiss() {
        // Cancels any pending timer before closing.
        hintView.removeCallbacks(dismissTask);
        super.dismiss();
    }

    private void scheduleAutoDismiss() {
        if (autoDismiss) {
            // Removes any earlier timer first, so showing twice restarts the 5 seconds instead of
            // stacking two dismisses.
            hintView.removeCallbacks(dismissTask);
            hintView.postDelayed(dismissTask, AUTO_DISMISS_DELAY);
        }
    }
}
