/*
 * Variant of ScanClearEditText set up for typing with an input method. It is single-line plain
 * text, shows the soft keyboard on focus, and labels the keyboard's action key "search".
 */
package com.ixsalia.ui.edittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

/**
 * 用输入法打字（如按商品名称搜索中文）的可清空输入框，扫码枪同样可用。
 * 获得焦点时弹出软键盘，软键盘的回车键是“搜索”，按下同样通知 OnEnterListener。
 */
public class InputScanClearEditText extends ScanClearEditText {

    public InputScanClearEditText(Context context) {
        this(context, null);
    }

    public InputScanClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public InputScanClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
        // Plain text input lets the input method enter any characters, including Chinese.
        setInputType(InputType.TYPE_CLASS_TEXT);
        // Search arrives as an editor action with a null event and an action other than IME_NULL,
        // so the parent class passes it to OnEnterListener.
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setShowSoftInputOnFocus(true);
    }
}
