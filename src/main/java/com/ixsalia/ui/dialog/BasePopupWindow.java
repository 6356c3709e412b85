/*
 * Base popup that never takes focus, so key input keeps reaching the focused field in the window
 * underneath; it also sets a transparent background and the platform dialog animation.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

/**
 * 应用弹出窗口的基类：透明背景，淡入淡出。
 * 不抢焦点，弹出时按键（包括扫码枪）仍交给下面窗口中有焦点的输入框。子类设置内容、大小和背景。
 */
public class BasePopupWindow extends PopupWindow {
    protected final Context context;

    public BasePopupWindow(Context context) {
        super(context);
        this.context = context;
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setAnimationStyle(android.R.style.Animation_Dialog);
    }

    public Context getContext() {
        return context;
    }
}
