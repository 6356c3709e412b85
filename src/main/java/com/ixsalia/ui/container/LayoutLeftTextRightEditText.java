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
 * 设置页的一行：左边是名称（布局中的 android:text），右边是输入框（提示为 android:hint）
 */
public class LayoutLeftTextRightEditText extends LinearLayout {
    private final EditText editText;

    public LayoutLeftTextRightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.hint});
        TextView title = new TextView(context);
        title.setText(array.getText(0));
        title.setTextColor(getResources().getColor(R.color.text_main_black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        editText = new EditText(context);
        editText.setHint(array.getText(1));
        array.recycle();
        editText.setSingleLine();
        editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public EditText getEditText() {
        return editText;
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }
}
