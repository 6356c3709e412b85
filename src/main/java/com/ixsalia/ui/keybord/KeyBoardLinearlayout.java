/*
 * Inflates the number keypad layout into itself and makes every key report a string to one
 * listener. The delete and clear keys report by their ids, and every other TextView reports its
 * own label text. bindKeys walks nested view groups recursively, so keys can sit inside row
 * layouts at any depth.
 */
package com.ixsalia.ui.keybord;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;

/**
 * 屏幕数字键盘：0-9、清空和退格。按键事件交给 {@link OnKeyClickListener}，由 KeyBoardHelper 写入输入框。
 */
public class KeyBoardLinearlayout extends LinearLayout {
    /** 退格键 */
    public static final String KEY_DELETE = "delete";
    /** 清空键 */
    public static final String KEY_CLEAR = "clear";

    public interface OnKeyClickListener {
        /**
         * @param key 数字键为 "0"-"9"，其余为 KEY_DELETE / KEY_CLEAR
         */
        void onKeyClick(String key);
    }

    private OnKeyClickListener onKeyClickListener;

    public KeyBoardLinearlayout(Context context) {
        this(context, null);
    }

    public KeyBoardLinearlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ui_number_keyboard, this, true);
        bindKeys(this);
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this.onKeyClickListener = listener;
    }

    private void bindKeys(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The id checks come before the TextView check because the delete and clear keys may
            // themselves be TextViews or Buttons. If the order were reversed, they would send
            // their label text instead of KEY_DELETE or KEY_CLEAR.
            if (child.getId() == R.id.keyboard_delete) {
                child.setOnClickListener(v -> dispatch(KEY_DELETE));
            } else if (child.getId() == R.id.keyboard_clear) {
                child.setOnClickListener(v -> dispatch(KEY_CLEAR));
            } else if (child instanceof TextView) {
                // The label is read once, when the key is bound, so changing a key's text later
                // does not change what it sends.
                final String digit = ((TextView) child).getText().toString();
                child.setOnClickListener(v -> dispatch(digit));
            } else if (child instanceof ViewGroup) {
                bindKeys((ViewGroup) child);
            }
        }
    }

    private void dispatch(String key) {
        // Presses made before a listener is set are dropped.
        if (onKeyClickListener != null) {
            onKeyClickListener.onKeyClick(key);
        }
    }
}
