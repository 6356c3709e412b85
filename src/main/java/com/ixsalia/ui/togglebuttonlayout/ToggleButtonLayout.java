/*
 * Turns a LinearLayout's children into a single-choice group through each child's selected state.
 * After inflation the first child is selected and each child's click goes to select. select
 * deselects the other children and reports every change to the one listener.
 */
package com.ixsalia.ui.togglebuttonlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 一组互斥的切换按钮：子 View 即按钮，点击一个选中它并取消其他的，第一个默认选中。
 */
public class ToggleButtonLayout extends LinearLayout {

    public interface OnToggleSelectedListener {
        void onToggleSelected(View toggleButton, boolean isSelected);
    }

    private OnToggleSelectedListener listener;

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once after XML inflation, so children added later get no click handler and keep
        // their own selected state.
        for (int i = 0; i < getChildCount(); i++) {
            View button = getChildAt(i);
            button.setSelected(i == 0);
            button.setOnClickListener(this::select);
        }
    }

    public void setOnToggleSelectedListener(OnToggleSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 选中 button；已选中时什么也不做。先通知取消的按钮，再通知选中的按钮。
     */
    private void select(View button) {
        // Clicking the selected button sends no callback at all.
        if (button.isSelected()) {
            return;
        }
        // Scans all children rather than remembering the previous choice, so several children
        // marked selected from outside are all cleared, each with its own callback.
        for (int i = 0; i < getChildCount(); i++) {
            View other = getChildAt(i);
            if (other != button && other.isSelected()) {
                other.setSelected(false);
                if (listener != null) {
                    listener.onToggleSelected(other, false);
                }
            }
        }
        button.setSelected(true);
        if (listener != null) {
            listener.onToggleSelected(button, true);
        }
    }
}
