package com.ixsalia.ui.keybord;

import android.view.Window;
import android.view.WindowManager;

/**
 * 带输入框的对话框窗口的软键盘：打开时不弹出，弹出时窗口上移，不遮住正在输入的输入框
 */
public class KeyboardController {
    private KeyboardController() {
    }

    public static void install(Window window) {
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
}
