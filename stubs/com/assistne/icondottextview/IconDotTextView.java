// Stands in for com.assistne IconDotTextView (not served by any registry here): a TextView with an
// optional icon above its text and a red dot in its top right corner, which may carry a short
// badge text such as a count ("3", "99+").
package com.assistne.icondottextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class IconDotTextView extends AppCompatTextView {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private boolean dotVisible;
    private String dotText = "";

    public IconDotTextView(Context context) {
        this(context, null);
    }

    public IconDotTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public IconDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setColor(Color.RED);
        dotTextPaint.setColor(Color.WHITE);
        dotTextPaint.setTextSize(10 * density);
        dotTextPaint.setFakeBoldText(true);
        dotTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows or hides the red dot. */
    public void setDotVisible(boolean visible) {
        if (dotVisible != visible) {
            dotVisible = visible;
            invalidate();
        }
    }

    /** Text inside the dot; empty draws a plain small dot. */
    public void setDotText(String text) {
        dotText = text == null ? "" : text;
        invalidate();
    }

    /** Sets the size of the icon drawn above the text (the view's top compound drawable). */
    public void setIconSize(int width, int height) {
        Drawable icon = getCompoundDrawables()[1];
        if (icon != null) {
            icon.setBounds(0, 0, width, height);
            setCompoundDrawables(null, icon, null, null);
        }
        setMinWidth(width);
        setMinHeight(height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!dotVisible) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float inset = 4 * density;
        if (TextUtils.isEmpty(dotText)) {
            float radius = 4 * density;
            canvas.drawCircle(getWidth() - inset - radius, inset + radius, radius, dotPaint);
            return;
        }
        dotTextPaint.getTextBounds(dotText, 0, dotText.length(), textBounds);
        float height = 16 * density;
        float width = Math.max(height, textBounds.width() + 8 * density);
        float right = getWidth() - inset;
        float left = right - width;
        float top = inset;
        canvas.drawRoundRect(left, top, right, top + height, height / 2, height / 2, dotPaint);
        float baseline = top + height / 2 - (dotTextPaint.descent() + dotTextPaint.ascent()) / 2;
        canvas.drawText(dotText, left + width / 2, baseline, dotTextPaint);
    }
}
