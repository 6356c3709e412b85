/*
 * Gives Java static entry points that pass each call to the Kotlin object
 * com.ixsalia.util.common.ToastUtil through INSTANCE. The private constructor blocks
 * instantiation.
 */
package com.ixsalia.util.common.toast;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * 静态方式调用的提示，交给 {@link com.ixsalia.util.common.ToastUtil}。
 */
public class ToastUtil {

    private ToastUtil() {
    }

    public static void showToast(Context context, @StringRes int textId) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, textId);
    }

    public static void showToast(Context context, CharSequence text) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, text);
    }
}
