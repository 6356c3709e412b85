/*
 * Builds a popup hint whose whole content is one centred black text view on the given background.
 * The popup is sized in dp and closes when the text or anywhere outside it is tapped.
 */
package com.ixsalia.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * 操作提示气泡：在指定背景上显示一段提示文字，点击外部或提示本身即关闭
 */
public class HintPopWindow extends PopupWindow {

    /**
     * @param widthDp  宽度（dp）
     * @param heightDp 高度（dp）
     */
    public HintPopWindow(Context context, CharSequence message, int widthDp, int heightDp, @DrawableRes int backgroundRes) {
        super(context);
        // Density converts dp to pixels: at density 2.0, a 150 dp width becomes 300 px and the 12
        // dp padding becomes 24 px, with fractions truncated by the int casts.
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundResource(backgroundRes);
        textView.setOnClickListener(v -> dismiss());
        setContentView(textView);
        setWidth((int) (widthDp * density));
        setHeight((int) (heightDp * density));
        // The window itself is transparent, so only backgroundRes on the text view is visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches together with focus let a tap outside dismiss the popup.
        setOutsideTouchable(true);
        setFocusable(true);
    }
}
