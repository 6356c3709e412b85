package com.ixsalia.pos;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 收银界面对话框的基类
 * <p>
 * 内容由调用方 setContentView(View) 设置; 设置后依次调用 {@link #bindViews(View)} 取出控件、
 * {@link #setupListeners()} 设置监听。
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindViews(view);
        setupListeners();
    }

    /** 取出内容中的控件 */
    protected void bindViews(View view) {
    }

    /** 设置监听 (在 bindViews 之后) */
    protected void setupListeners() {
    }
}
