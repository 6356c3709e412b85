/*
 * Layout that sets its background to a fixed grey when disabled and back to the colour it captured
 * at construction when enabled, and that keeps redrawing while a view animation runs. enabledColor
 * is captured only when the inflated background is a plain ColorDrawable; otherwise it stays 0, so
 * enabling sets a transparent background.
 */
package com.ixsalia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 可以设置 {@link #setEnabled(boolean)} 来控制是否可点击。
 *
 * <p>
 *     禁用后，View 颜色变灰。
 */

public class CustomView extends RelativeLayout {
    /**
     * 启用时的背景颜色
     */
    int enabledColor;
    final int disabledColor = Color.parseColor("#E2E2E2");// #E2E2E2：灰色
    boolean animating = false;

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() instanceof ColorDrawable) {
            enabledColor = ((ColorDrawable) getBackground()).getColor();
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        animating = false;
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        animating = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While animating, each draw requests the next one, so frames keep coming until
        // onAnimationEnd clears the flag.
        if (animating) {
            invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            //可点击，设置为可点击的背景颜色
            setBackgroundColor(enabledColor);
        } else {
            //不可点击，设置为灰色
            setBackgroundColor(disabledColor);
        }

        invalidate();
    }
}
