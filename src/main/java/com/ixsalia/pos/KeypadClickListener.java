/*
 * One click listener for a whole on-screen keypad, editing whichever EditText is currently bound.
 * keyOf turns each click into a key name, using a prefixed tag or else known button ids. Confirm
 * goes to the callback. Every other key edits the bound input at its selection or caret. The extra
 * setter and clear names are aliases of setEditText and clear, so binding through any of them
 * replaces the previous input.
 */
package com.ixsalia.pos;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

/**
 * 屏幕数字键盘
 * <p>
 * 所有按键共用这一个监听, 按键由 tag 区分: "ixsalia_number_0" ~ "ixsalia_number_9" 输入数字,
 * "ixsalia_number_dot" 输入小数点, "ixsalia_number_back" 删除光标前一个字符,
 * "ixsalia_number_confirm" 确认 (通知 {@link Callback#onConfirm()})。
 * 没有 tag 的按键按 com.ixsalia.db.R.id.btnPosPayNumber* 的 id 区分。
 * 输入写进当前绑定的输入框, 插在光标处。
 */
public class KeypadClickListener implements View.OnClickListener {

    private static final String TAG_PREFIX = "ixsalia_number_";

    public interface Callback {
        /** 按下确认键 */
        void onConfirm();
    }

    private EditText input;
    private Callback callback;

    /**
     * 绑定接收输入的输入框
     */
    public void setEditText(EditText input) {
        this.input = input;
    }

    /** 同 {@link #setEditText(EditText)} */
    public void setInputView(EditText input) {
        setEditText(input);
    }

    /** 同 {@link #setEditText(EditText)} */
    public void attach(EditText input) {
        setEditText(input);
    }

    /** 同 {@link #setEditText(EditText)} */
    public void bindInput(EditText input) {
        setEditText(input);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 清空绑定的输入框
     */
    public void clear() {
        if (input != null) {
            input.setText("");
        }
    }

    /** 同 {@link #clear()} */
    public void clearInput() {
        clear();
    }

    @Override
    public void onClick(View v) {
        // Views that are not keypad buttons give null and are ignored.
        String key = keyOf(v);
        if (key == null) {
            return;
        }
        // Confirm is handled before the input check, so it reaches the callback even with no bound
        // input.
        if ("confirm".equals(key)) {
            if (callback != null) {
                callback.onConfirm();
            }
            return;
        }
        if (input == null) {
            return;
        }
        Editable text = input.getText();
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();
        // EditText reports -1 when it has no selection.
        if (selectionStart < 0 || selectionEnd < 0) {
            // 没有光标时写在末尾
            selectionStart = selectionEnd = text.length();
        }
        // The selection may run backwards. Sorting gives a forward range, so start 5 and end 2
        // become the range 2 to 5.
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        if ("back".equals(key)) {
            // With a range selected, back deletes the whole range. With the caret at 3 it deletes
            // the character at index 2. At 0 nothing happens.
            if (start != end) {
                text.delete(start, end);
            } else if (start > 0) {
                text.delete(start - 1, start);
            }
            return;
        }
        // Any tag suffix other than dot, back or confirm is inserted as written, so the suffix
        // after the prefix is exactly what gets typed.
        String insert = "dot".equals(key) ? "." : key;
        // 一个数字只能有一个小数点
        if (".".equals(insert) && text.toString().contains(".")) {
            return;
        }
        // With start equal to end this is a plain insert. Example: text "12" with the caret at 1
        // and key 5 becomes "152". With a range, the key overwrites the selection.
        text.replace(start, end, insert);
    }

    /**
     * 按键的含义: 数字, "dot", "back", "confirm"; 不是键盘按键时为 null
     */
    private static String keyOf(View v) {
        Object tag = v.getTag();
        // A tag takes priority over the id. The key is the tag text after the prefix, so
        // "ixsalia_number_7" gives "7".
        if (tag instanceof String && ((String) tag).startsWith(TAG_PREFIX)) {
            return ((String) tag).substring(TAG_PREFIX.length());
        }
        int id = v.getId();
        if (id == com.ixsalia.db.R.id.btnPosPayNumberDot) {
            return "dot";
        }
        if (id == com.ixsalia.db.R.id.btnPosPayNumberBack) {
            return "back";
        }
        // The array index is the returned digit, so these ids must stay in order from 0 to 9.
        int[] digits = {
                com.ixsalia.db.R.id.btnPosPayNumber0, com.ixsalia.db.R.id.btnPosPayNumber1,
                com.ixsalia.db.R.id.btnPosPayNumber2, com.ixsalia.db.R.id.btnPosPayNumber3,
                com.ixsalia.db.R.id.btnPosPayNumber4, com.ixsalia.db.R.id.btnPosPayNumber5,
                com.ixsalia.db.R.id.btnPosPayNumber6, com.ixsalia.db.R.id.btnPosPayNumber7,
                com.ixsalia.db.R.id.btnPosPayNumber8, com.ixsalia.db.R.id.btnPosPayNumber9};
        for (int i = 0; i < digits.length; i++) {
            if (id == digits[i]) {
                return String.valueOf(i);
            }
        }
        return null;
    }
}
