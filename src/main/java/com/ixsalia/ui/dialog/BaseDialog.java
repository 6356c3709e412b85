package com.ixsalia.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.LayoutRes;

import com.ixsalia.infrastructure.R;

/**
 * 应用对话框的基类：无标题、透明窗口背景，内容为传入的布局，居中显示。
 */
public class BaseDialog extends Dialog {
    /** 传入布局的根控件 */
    protected final View contentView;

    public BaseDialog(Context context, @LayoutRes int layoutId) {
        super(context, R.style.UiDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
