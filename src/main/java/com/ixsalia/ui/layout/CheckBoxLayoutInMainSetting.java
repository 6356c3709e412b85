/*
 * Builds a settings row in code. The title comes from the android:text attribute and fills the
 * free width, and a fixed-size image switch sits on the right. A tap on the row is forwarded as a
 * tap on the switch, and the setters and isChecked pass straight through to the switch.
 */
package com.ixsalia.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ImageCheckBox;

/**
 * 设置页的一行：左边是名称（布局中的 android:text），右边是开关；点整行即切换开关
 */
public class CheckBoxLayoutInMainSetting extends LinearLayout {
    private final ImageCheckBox checkBox;

    public CheckBoxLayoutInMainSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Only android:text is read, and the TypedArray is recycled as soon as the text has been
        // taken from it.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView title = new TextView(context);
        title.setText(array.getText(0));
        array.recycle();
        title.setTextColor(getResources().getColor(R.color.text_main_black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        checkBox = new ImageCheckBox(context);
        checkBox.setImageResource(R.drawable.setting_switch);
        // The switch is 52 by 30 dp converted to pixels; at density 1.5 that is 78 by 45 px.
        float density = getResources().getDisplayMetrics().density;
        addView(checkBox, new LayoutParams((int) (52 * density), (int) (30 * density)));
        setOnClickListener(v -> checkBox.performClick());
    }

    public void setOnCheckedChangeListener(ImageCheckBox.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }
}
