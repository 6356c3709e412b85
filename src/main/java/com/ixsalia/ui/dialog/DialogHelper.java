/*
 * Static fallback handlers for AccountPickerDialog.AccountSelectListener that record dialog
 * activity as "DialogEvent" tracking events. Every public method ends in track, which receives the
 * listener's class name and one of four actions. A visibility flag gives show or dismiss, and a
 * button flag gives save or cancel. The extra method names only forward.
 */
package com.ixsalia.ui.dialog;

import com.ixsalia.track.TrackManager;
import com.ixsalia.track.util.DebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择对话框回调的默认处理：把对话框的显示、关闭和底部按钮的点击记为 "DialogEvent" 埋点，
 * 监听方没有自己的处理时用它。
 */
public final class DialogHelper {

    /**
     * Private constructor: the class holds only static methods.
     */
    private DialogHelper() {
    }

    public static void onShowChanged(AccountPickerDialog.AccountSelectListener listener, boolean isShowing) {
        track(listener, isShowing ? "show" : "dismiss");
    }

    public static void onBottomButtonClick(AccountPickerDialog.AccountSelectListener listener, boolean isSave) {
        track(listener, isSave ? "save" : "cancel");
    }

    /** 同 onShowChanged */
    public static void onStateChanged(AccountPickerDialog.AccountSelectListener listener, boolean isShowing) {
        onShowChanged(listener, isShowing);
    }

    /** 同 onShowChanged */
    public static void onSelectedDefault(AccountPickerDialog.AccountSelectListener listener, boolean isShowing) {
        onShowChanged(listener, isShowing);
    }

    /** 同 onShowChanged */
    public static void applyDefault(AccountPickerDialog.AccountSelectListener listener, boolean isShowing) {
        onShowChanged(listener, isShowing);
    }

    /** 同 onShowChanged */
    public static void bindCancel(AccountPickerDialog.AccountSelectListener listener, boolean isShowing) {
        onShowChanged(listener, isShowing);
    }

    /** 同 onBottomButtonClick */
    public static void onDialogClosed(AccountPickerDialog.AccountSelectListener listener, boolean isSave) {
        onBottomButtonClick(listener, isSave);
    }

    /** 同 onBottomButtonClick */
    public static void onButtonClick(AccountPickerDialog.AccountSelectListener listener, boolean isSave) {
        onBottomButtonClick(listener, isSave);
    }

    /**
     * Builds {"listener": class name, "action": action} and passes it to TrackManager. A
     * JSONException from put is logged rather than thrown, so a failed event never reaches the
     * caller. Example: onButtonClick(l, false) sends action "cancel".
     */
    private static void track(Object listener, String action) {
        try {
            JSONObject param = new JSONObject();
            param.put("listener", listener.getClass().getName());
            param.put("action", action);
            TrackManager.INSTANCE.track("DialogEvent", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
        }
    }
}
