/*
 * Builds one form row in code: a title on the left and a single-line input on the right. A
 * required row gets an asterisk before its name and counts as valid only when the trimmed input is
 * non-empty. Each text change re-evaluates validity and passes it to the single listener.
 */
package com.ixsalia.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.SimpleTextWatcher;

/**
 * 表单的一行：左边是名称，右边是输入框。必填的行为空时无效；每次输入改变都把行是否有效告诉监听器
 */
public class RowLayoutView extends LinearLayout {

    public interface OnRowChangeListener {
        void onRowChanged(RowLayoutView view, boolean isValidRow);
    }

    private final EditText editText;
    private final boolean required;
    private OnRowChangeListener listener;

    public RowLayoutView(Context context, CharSequence name, boolean required, int inputType) {
        super(context);
        this.required = required;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        // The asterisk only changes the label; validity is decided by the required field in
        // isValidRow.
        title.setText(required ? "* " + name : name);
        title.setTextColor(getResources().getColor(R.color.text_main_black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Weights 1 and 2 with zero width split the row's width 1:2 between title and input.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        editText = new EditText(context);
        editText.setSingleLine();
        // An inputType of 0 means plain text.
        editText.setInputType(inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onRowChanged(RowLayoutView.this, isValidRow());
                }
            }
        });
    }

    public void setOnRowChangeListener(OnRowChangeListener listener) {
        this.listener = listener;
        // The listener is called at once with the current state, so a form can set its initial
        // validity before any typing.
        listener.onRowChanged(this, isValidRow());
    }

    public boolean isValidRow() {
        // Uses the trimmed text, so a required row holding only spaces is invalid.
        return !required || getText().length() > 0;
    }

    public String getText() {
        // Returns a trimmed copy; the EditText itself keeps the spaces.
        return editText.getText().toString().trim();
    }

    public EditText getEditText() {
        return editText;
    }
}
