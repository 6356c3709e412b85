/*
 * Builds a settings row in code: a title TextView on the left and a right-aligned value TextView,
 * laid out horizontally and centred vertically. setItems creates the select dialog. A click
 * anywhere on the row is tracked and opens that dialog, and picking an item writes its text into
 * the value view before passing position and text to the caller's listener. Before setItems is
 * called, a click is only tracked.
 */
package com.ixsalia.ui.container;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.ItemSelectDialog;

import java.util.Arrays;

/**
 * 设置页的一行：左边是名称（布局中的 android:text），右边是选中的选项；点整行从 setItems 给出的选项中选一项，
 * 选中后显示在右边并交给监听器
 */
public class LayoutLeftTextRightTextWithDialog extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(int position, String content);
    }

    private final TextView title;
    private final TextView contentText;
    private ItemSelectDialog<String> dialog;

    public LayoutLeftTextRightTextWithDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Reads just android:text, so index 0 is that one attribute; the array is recycled as soon
        // as the title has taken its text.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        title = new TextView(context);
        title.setText(array.getText(0));
        array.recycle();
        title.setTextColor(getResources().getColor(R.color.text_main_black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Zero width with weights 1 and 2 gives the title one third of the free width and the
        // value two thirds; with 300 px free the title gets 100 and the value 200.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        contentText = new TextView(context);
        contentText.setGravity(Gravity.END);
        contentText.setTextColor(getResources().getColor(R.color.setting_text_color1));
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(contentText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (dialog != null) {
                dialog.show();
            }
        });
    }

    /**
     * Each call builds a new dialog and replaces the old one. The dialog title is copied from the
     * row at this moment, and listener is called without a null check, so it must be given.
     */
    public void setItems(String[] items, OnItemSelectedListener listener) {
        dialog = new ItemSelectDialog<>(getContext(), Arrays.asList(items), (d, position, item) -> {
            contentText.setText(item);
            listener.onItemSelected(position, item);
        });
        dialog.setTitle(title.getText());
    }

    public void setContentText(CharSequence text) {
        contentText.setText(text);
    }

    public void setContentTextResource(@StringRes int textId) {
        contentText.setText(textId);
    }

    /** 同 setContentText */
    public void setRightText(CharSequence text) {
        setContentText(text);
    }
}
