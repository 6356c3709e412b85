/*
 * Tells a full alphabetic keyboard apart from other input devices.
 */
package com.ixsalia.ui.edittext;

import android.view.InputDevice;

/**
 * 外接输入设备的判断。
 */
public class KeyboardDeviceHelper {

    private KeyboardDeviceHelper() {
    }

    /**
     * 设备是带字母键的完整键盘（扫码枪、数字小键盘等只有部分按键的设备不算）。
     */
    public static boolean isKeyboard(InputDevice device) {
        // null gives false. Every bit of SOURCE_KEYBOARD must be set and the keyboard type must be
        // alphabetic, so numeric or partial key devices return false.
        return device != null
                && (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
    }
}
