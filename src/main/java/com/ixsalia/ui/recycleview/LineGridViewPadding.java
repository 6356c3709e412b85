/*
 * GridView that draws a line under each visible row, inset by linePadding at both ends, but only
 * while state is 0. Both setters invalidate the view so the change is drawn at once.
 */
package com.ixsalia.ui.recycleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.GridView;

import com.ixsalia.rhodolite.R;

/**
 * 画行分隔线的 GridView（列表式的表格）：每行下方一条线，两端各留 linePadding；
 * state 为 0 时画线，其它值不画
 */
public class LineGridViewPadding extends GridView {
    private final Paint paint = new Paint();
    private int linePadding;
    private int state;

    public LineGridViewPadding(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.pos_divider));
    }

    public void setLinePadding(int linePadding) {
        this.linePadding = linePadding;
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (state != 0) {
            return;
        }
        // Steps through the visible children one row at a time, using the first child of each row.
        // For example, 3 columns and 7 children give lines under children 0, 3 and 6. The column
        // count is kept at 1 or more so the loop always advances.
        int columns = Math.max(1, getNumColumns());
        for (int i = 0; i < getChildCount(); i += columns) {
            int bottom = getChildAt(i).getBottom();
            canvas.drawLine(linePadding, bottom, getWidth() - linePadding, bottom, paint);
        }
    }
}
