/*
 * Draws an indeterminate spinner arc in the theme's colorAccent, or gray if the theme has none.
 * Each frame it computes the arc's start angle and length from uptime, then asks for another frame
 * while the view is visible. Because of this, the animation needs no animator object and no stored
 * state between frames.
 */
package com.ixsalia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 不确定进度的圆形转圈，用在标题栏按钮处理中时替换按钮文字。
 * 颜色取主题的 colorAccent，一圈约 1.2 秒。
 */
public class ProgressBarCircularIndeterminate extends View {
    /**
     * One full turn of the start angle, and one grow-and-shrink cycle of the arc, take 1200 ms.
     */
    private static final long TURN_MILLIS = 1200L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressBarCircularIndeterminate(Context context) {
        this(context, null);
    }

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads colorAccent from the context's theme, falling back to gray, and recycles the
        // TypedArray at once.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.GRAY);
        a.recycle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc fits in the largest square inside the padding. With 0 width or height, nothing
        // is drawn and no next frame is requested.
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the square, and at least 2 px. For example, a 60 px square
        // gives a 6 px stroke.
        float stroke = Math.max(2f, size / 10f);
        paint.setStrokeWidth(stroke);
        // Centres the square in the padded area, then insets it by half the stroke so the stroke
        // stays inside. For example, 100×60 with no padding gives size 60, left 20+3=23, top 3.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);

        float fraction = (SystemClock.uptimeMillis() % TURN_MILLIS) / (float) TURN_MILLIS;
        // 弧长在 30° 和 270° 之间来回变化，起点一直顺时针转
        float sweep = 30f + 240f * (float) Math.abs(Math.sin(Math.PI * fraction));
        canvas.drawArc(bounds, 360f * fraction, sweep, false, paint);
        // Requests the next frame only while VISIBLE, so the loop stops when hidden and resumes
        // only when onDraw runs again.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
