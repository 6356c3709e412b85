/*
 * Dialog with a caller-chosen theme and no title. show checks the Activity found from the context,
 * and dismiss checks that the decor view is still attached.
 */
package com.ixsalia.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Window;

import androidx.annotation.StyleRes;

/**
 * 使用指定主题、无标题栏的对话框，内容由子类 setContentView。
 * 所在页面已经关闭或正在关闭时 show 不做任何事（避免窗口已失效的异常）；dismiss 只要窗口还在就关闭它
 * （页面 finish 之后或 onDestroy 中也关闭），页面销毁后窗口已被系统移除时不做任何事。
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void show() {
        // A context with no Activity in its wrapper chain counts as alive, so such a dialog is
        // always shown.
        if (isHostAlive()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // A null parent means the decor view is no longer attached to a window, so super.dismiss
        // is skipped.
        if (isShowing() && getWindow().getDecorView().getParent() != null) {
            super.dismiss();
        }
    }

    private boolean isHostAlive() {
        Activity activity = findActivity(getContext());
        return activity == null || (!activity.isFinishing() && !activity.isDestroyed());
    }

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
