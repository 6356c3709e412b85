/*
 * Text view that draws its text in the typeface from RootApplication.getIconTypeface, so each
 * character of the text shows as an icon.
 */
package com.ixsalia.ui.textView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixsalia.basic.RootApplication;

/**
 * 用图标字体（assets/iconfont/iconfont.ttf）显示图标的文字控件，文字写图标的字符编码。
 */
public class IconFontTextView extends AppCompatTextView {

    public IconFontTextView(Context context) {
        this(context, null);
    }

    public IconFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public IconFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped when isInEditMode is true, so the layout preview keeps the default font and does
        // not call into the application.
        if (!isInEditMode()) {
            setTypeface(RootApplication.getIconTypeface(context));
        }
    }
}
