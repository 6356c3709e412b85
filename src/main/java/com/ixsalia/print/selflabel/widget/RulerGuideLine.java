/*
 * Draws millimetre rulers along the top and left edges of a FrameLayout and uses padding to place
 * its children just inside them. setScale stores pixels per millimetre and setSize stores the
 * label size; both request a new layout and a redraw. onDraw reads the tick range from
 * getMinX/getMaxX and getMinY/getMaxY, so the rulers always run from 0 to the label size plus
 * MARGIN, with both ends included.
 */
package com.ixsalia.print.selflabel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 标签编辑区外框：以毫米为单位在上边和左边画刻度尺，子视图（LabelView）放在刻度尺内侧。
 * 刻度从标签左上角 0 开始，向右、向下比标签尺寸多出 MARGIN 毫米，留出拖动的余地。
 */
public class RulerGuideLine extends FrameLayout {
    /**
     * Extra millimetres drawn past the label on each ruler, e.g. a 40 mm wide label gets ticks 0
     * to 45.
     */
    private static final int MARGIN = 5;
    // 刻度尺的宽度（px）
    private static final int RULER_SIZE = 24;

    /**
     * Pixels per millimetre; the default 8 puts a tick every 8 px.
     */
    private int scale = 8;
    private int labelWidth = 40;
    private int labelHeight = 30;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RulerGuideLine(Context context) {
        this(context, null);
    }

    public RulerGuideLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so without this call no rulers would be drawn.
        setWillNotDraw(false);
        // Child origin lands at x = y = RULER_SIZE, which is exactly where tick 0 is drawn.
        setPadding(RULER_SIZE, RULER_SIZE, 0, 0);
        paint.setColor(Color.GRAY);
        paint.setTextSize(RULER_SIZE / 2f);
        paint.setStrokeWidth(1);
    }

    /**
     * 每毫米的像素数，和 LabelView 的缩放一致。
     */
    public void setScale(int scale) {
        this.scale = scale;
        requestLayout();
        invalidate();
    }

    /**
     * 标签尺寸（mm），先高后宽。
     */
    public void setSize(int height, int width) {
        this.labelHeight = height;
        this.labelWidth = width;
        requestLayout();
        invalidate();
    }

    public int getMinX() {
        return 0;
    }

    public int getMaxX() {
        return labelWidth + MARGIN;
    }

    public int getMinY() {
        return 0;
    }

    public int getMaxY() {
        return labelHeight + MARGIN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 上边刻度：每 1 mm 一短线，每 5 mm 一中线，每 10 mm 一长线并标数字
        for (int mm = getMinX(); mm <= getMaxX(); mm++) {
            // Example: with scale 8, mm 10 gives x = 24 + 10 * 8 = 104.
            float x = RULER_SIZE + (mm - getMinX()) * scale;
            // With RULER_SIZE 24, tick lengths are 24 px every 10 mm, 14.4 px every 5 mm and 7.2
            // px otherwise.
            float len = mm % 10 == 0 ? RULER_SIZE : mm % 5 == 0 ? RULER_SIZE * 0.6f : RULER_SIZE * 0.3f;
            canvas.drawLine(x, RULER_SIZE - len, x, RULER_SIZE, paint);
            if (mm % 10 == 0) {
                canvas.drawText(String.valueOf(mm), x + 2, RULER_SIZE / 2f, paint);
            }
        }
        // 左边刻度
        for (int mm = getMinY(); mm <= getMaxY(); mm++) {
            float y = RULER_SIZE + (mm - getMinY()) * scale;
            float len = mm % 10 == 0 ? RULER_SIZE : mm % 5 == 0 ? RULER_SIZE * 0.6f : RULER_SIZE * 0.3f;
            canvas.drawLine(RULER_SIZE - len, y, RULER_SIZE, y, paint);
            if (mm % 10 == 0) {
                // The number sits at the left edge, with its baseline 2 px above the tick.
                canvas.drawText(String.valueOf(mm), 0, y - 2, paint);
            }
        }
    }
}
