/*
 * Builds a PopupWindow whose only content is a TextView drawn on a background image. It is sized
 * in dp, focusable, and closed by a touch outside. Subclasses reach the text view through the
 * protected field, and other callers through getHintView.
 */
package com.ixsalia.milestone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * 提示气泡：在背景图上显示一段（可带格式的）文字，点外部关闭。
 */
public class HintPopup extends PopupWindow {
    /** 显示提示文字的控件，背景就是气泡图 */
    protected final TextView hintView;

    /**
     * @param heightDp 高度，单位 dp
     * @param widthDp  宽度，单位 dp
     */
    public HintPopup(Context context, CharSequence text, int heightDp, int widthDp, @DrawableRes int backgroundRes) {
        super(context);
        hintView = new TextView(context);
        hintView.setBackgroundResource(backgroundRes);
        // dp values are turned into pixels with the display density, so 16dp becomes 32px at
        // density 2.
        int padding = dp(context, 16);
        hintView.setPadding(padding, padding, padding, padding);
        hintView.setGravity(Gravity.CENTER_VERTICAL);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hintView.setLineSpacing(dp(context, 4), 1f);
        hintView.setText(text);
        setContentView(hintView);
        setWidth(dp(context, widthDp));
        setHeight(dp(context, heightDp));
        // A non-null background is set together with outside-touchable so a touch outside can
        // dismiss the popup; the background is transparent so only the bubble image shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    private static int dp(Context context, float dp) {
        // The cast truncates rather than rounds. For example, 4dp at density 1.33 gives 5.32,
        // which becomes 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** 显示提示文字的控件 */
    public TextView getHintView() {
        return hintView;
    }
}
