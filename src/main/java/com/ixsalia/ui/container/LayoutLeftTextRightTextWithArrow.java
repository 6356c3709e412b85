/*
 * Builds a navigation row in code: a title from android:text, a secondary text set through
 * setRightText, and an arrow glyph at the end. The title's weight pushes the right text and arrow
 * to the end edge.
 */
package com.ixsalia.ui.container;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 设置页中打开另一页的一行：左边是名称（布局中的 android:text），右边是说明文字和箭头
 */
public class LayoutLeftTextRightTextWithArrow extends LinearLayout {
    private final TextView rightText;

    public LayoutLeftTextRightTextWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView title = new TextView(context);
        title.setText(array.getText(0));
        // Only the title text is read, so the array can be recycled right away.
        array.recycle();
        title.setTextColor(getResources().getColor(R.color.text_main_black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Empty until setRightText is called. Because it wraps its content, it takes no width
        // while empty.
        rightText = new TextView(context);
        rightText.setTextColor(getResources().getColor(R.color.setting_text_color1));
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(rightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView arrow = new TextView(context);
        arrow.setText("›");
        arrow.setTextColor(getResources().getColor(R.color.setting_text_color1));
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // 12 dp of left padding separates the arrow from the text. For example, at density 3.0
        // that is 36 px, and the int cast drops any fraction.
        arrow.setPadding((int) (12 * getResources().getDisplayMetrics().density), 0, 0, 0);
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRightText(CharSequence text) {
        rightText.setText(text);
    }
}
