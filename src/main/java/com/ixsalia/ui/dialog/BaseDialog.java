/*
 * Builds dialogs whose content is one inflated layout. Each constructor stores the Context and
 * walks its wrapper chain to find the hosting Activity. It then drops the title feature, inflates
 * the layout with no parent, sets it as content and makes the window background transparent, so
 * only the layout itself is drawn. Subclasses read contentView to find child views right after
 * calling super. initView and its four aliases apply the input-dialog window settings and are
 * meant to run during a subclass constructor.
 */
package com.ixsalia.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.ixsalia.infrastructure.R;

/**
 * 应用对话框的基类：无标题、透明窗口背景，内容为传入的布局，居中显示。
 * <p>
 * 子类可直接使用：contentView（= rootView）传入布局的根控件，context（= ownerContext）创建时的 Context，
 * activity 所在的页面（不在页面中时为 null），titleView 由子类找到后赋值的标题控件。
 */
public class BaseDialog extends Dialog {
    /** 传入布局的根控件 */
    protected final View contentView;
    /** 同 contentView */
    protected View rootView;
    /** 创建对话框时传入的 Context */
    protected Context context;
    /** 同 context */
    protected Context ownerContext;
    /** 对话框所在的页面，Context 不是页面时为 null */
    protected Activity activity;
    /** 标题控件，由子类赋值 */
    protected TextView titleView;

    public BaseDialog(Context context, @LayoutRes int layoutId) {
        // The default UiDialog theme applies here; the other constructor differs only by taking
        // the theme as an argument.
        super(context, R.style.UiDialog);
        this.context = context;
        this.ownerContext = context;
        this.activity = findActivity(context);
        // requestWindowFeature must run before setContentView, because the platform rejects
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a null parent, the root view's layout_width and layout_height from the XML are not
        // applied, so the window size governs the layout.
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        rootView = contentView;
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * 使用指定主题（如全屏对话框）的对话框
     */
    public BaseDialog(Context context, @LayoutRes int layoutId, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.ownerContext = context;
        this.activity = findActivity(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        rootView = contentView;
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * 带输入框的对话框的常规设置：点对话框外不关闭；软键盘弹出时窗口上移，打开时不自动弹出软键盘。
     * 子类在构造时调用（各处叫法不同：initView / setupDialog / initLayout / initWindow 相同）。
     */
    protected void initView() {
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // ADJUST_PAN shifts the window so the focused field stays above the keyboard, instead
            // of resizing it; STATE_HIDDEN keeps the keyboard closed when the dialog opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /** 同 initView */
    protected void setupDialog() {
        initView();
    }

    /** 同 initView */
    protected void initLayout() {
        initView();
    }

    /** 同 initView */
    protected void initDialog() {
        initView();
    }

    /** 同 initView */
    protected void initWindow() {
        initView();
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, for example through a
     * ContextThemeWrapper around an Activity. An application context ends the loop when its base
     * is not a wrapper, and a null context skips the loop; both yield null.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
