/*
 * Builds a setting row in code: a title from android:text, an end-aligned single-line input, and a
 * unit label from android:summary at the end. The title and input split the width left over after
 * the unit. getUnitView exposes the unit so callers can attach a click handler. setValue and
 * setContentText both write to the input.
 */
package com.ixsalia.ui.container;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 设置页的一行：左边是名称（布局中的 android:text），中间是输入框，右边是单位（android:summary，也可当按钮用）
 */
public class LayoutLeftTextRightEditTextWithUnit extends LinearLayout {
    private final EditText editText;
    private final TextView unitView;

    public LayoutLeftTextRightEditTextWithUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Index 0 is text and index 1 is summary, in the order the attributes are requested.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.summary});
        TextView title = new TextView(context);
        title.setText(array.getText(0));
        title.setTextColor(getResources().getColor(R.color.text_main_black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        editText = new EditText(context);
        editText.setSingleLine();
        editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Title and input each have weight 1. They share whatever width the wrap-content unit
        // leaves, half each.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        unitView = new TextView(context);
        unitView.setText(array.getText(1));
        // Recycled after the last read, because the unit's text comes from the same array.
        array.recycle();
        unitView.setGravity(Gravity.CENTER);
        unitView.setTextColor(getResources().getColor(R.color.text_main_black));
        // Added last, so the unit sits at the end of the row. Its width follows its text.
        addView(unitView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getUnitView() {
        return unitView;
    }

    /** 同 setContentText */
    public void setValue(String value) {
        editText.setText(value);
    }

    public void setContentText(CharSequence text) {
        editText.setText(text);
    }
}
