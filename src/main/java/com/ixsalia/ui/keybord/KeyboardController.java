/*
 * Connects a window's on-screen keypad to that window's EditTexts, and separately sets the
 * soft-input mode for dialog windows. create finds the keypad by id, collects every EditText in
 * the decor view tree as it is at call time, and wraps them in a KeyBoardHelper.
 */
package com.ixsalia.ui.keybord;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixsalia.db.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面上的数字键盘（id 为 layout_keyboard 的 KeyBoardLinearlayout）：按键写入页面上获得焦点的输入框；
 * 以及带输入框的对话框窗口的软键盘（install）。
 */
public class KeyboardController {
    private final KeyBoardHelper helper;

    private KeyboardController(KeyBoardHelper helper) {
        this.helper = helper;
    }

    /**
     * 页面没有键盘时为 null。
     */
    public static KeyboardController create(Window window) {
        View keyboard = window.findViewById(R.id.layout_keyboard);
        // Returns null when the keypad view is missing or of another type, or when the window's
        // context is not an Activity, because the helper needs the activity to find the focused
        // view.
        if (!(keyboard instanceof KeyBoardLinearlayout) || !(window.getContext() instanceof Activity)) {
            return null;
        }
        List<EditText> editTexts = new ArrayList<>();
        collect(window.getDecorView(), editTexts);
        // No SoundPlayer is passed, so presses here play no key tone. EditTexts added after this
        // call are not reached.
        return new KeyboardController(new KeyBoardHelper((Activity) window.getContext(),
                editTexts.toArray(new EditText[0]), (KeyBoardLinearlayout) keyboard, null));
    }

    private static void collect(View view, List<EditText> editTexts) {
        if (view instanceof EditText) {
            editTexts.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), editTexts);
            }
        }
    }

    /**
     * 带输入框的对话框窗口：软键盘打开时不弹出，弹出时窗口上移，不遮住正在输入的输入框
     */
    public static void install(Window window) {
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
}
