/*
 * Builds an on-screen keyboard of plain Buttons inside a given container. Each key is routed to
 * whichever EditText holds focus in the activity or dialog at the moment of the press. The
 * activity variant gets digit and letter rows and the dialog variant a digit pad, and both append
 * delete and clear keys to the last row. The window variant stops the system soft keyboard from
 * appearing, so these keys are the only input. Insertion and deletion work on the field's current
 * selection, not just its end.
 */
package com.ixsalia.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;

/**
 * 收银界面自带的屏幕键盘：按键写入当前获得焦点的输入框，并让输入框不弹出系统软键盘。
 * 查询用的键盘有数字和字母（条码或名称首字母），对话框里的键盘只有数字。
 */
public final class KeyboardHelper {
    /**
     * The last row gets delete and clear appended, so the digit pad's bottom row reads '.', '0',
     * delete, clear.
     */
    private static final String[] DIGIT_ROWS = {"123", "456", "789", ".0"};
    /**
     * Rows hold 10, 10, 9 and 7 keys, the last growing to 9 with delete and clear. Keys share each
     * row's width equally, so key widths differ between rows.
     */
    private static final String[] SEARCH_ROWS = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};

    private KeyboardHelper() {
    }

    /**
     * 在 keyboardBody 中放入数字和字母键，按键写入 activity 中获得焦点的输入框
     */
    public static void setup(final Activity activity, ViewGroup keyboardBody) {
        buildKeys(keyboardBody, SEARCH_ROWS, activity::getCurrentFocus);
    }

    /**
     * 在 keyboardBody 中放入数字键，按键写入对话框中获得焦点的输入框
     */
    public static void setup(final Dialog dialog, ViewGroup keyboardBody) {
        buildKeys(keyboardBody, DIGIT_ROWS, dialog::getCurrentFocus);
    }

    /**
     * 这些输入框获得焦点时不弹出系统软键盘，窗口也不为软键盘调整
     */
    public static void setup(Window window, EditText... editTexts) {
        // Keeps the soft keyboard hidden for the whole window, while the per-field flag below also
        // stops it from opening when a field gains focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        for (EditText editText : editTexts) {
            if (editText != null) {
                editText.setShowSoftInputOnFocus(false);
            }
        }
    }

    private interface FocusProvider {
        View getFocus();
    }

    /**
     * Existing children are removed first, so calling setup again replaces the keys instead of
     * adding a second set. A null container is ignored.
     */
    private static void buildKeys(ViewGroup keyboardBody, String[] rows, FocusProvider focusProvider) {
        if (keyboardBody == null) {
            return;
        }
        keyboardBody.removeAllViews();
        Context context = keyboardBody.getContext();
        for (int i = 0; i < rows.length; i++) {
            LinearLayout rowLayout = newRow(context);
            for (char key : rows[i].toCharArray()) {
                String text = String.valueOf(key);
                // Focus is looked up at press time, not build time, so the keys follow focus
                // changes between fields.
                rowLayout.addView(newKey(context, text, v -> insert(focusProvider.getFocus(), text)));
            }
            // 最后一行放删除和清空
            if (i == rows.length - 1) {
                rowLayout.addView(newKey(context, context.getString(R.string.keyboard_delete), v -> delete(focusProvider.getFocus())));
                rowLayout.addView(newKey(context, context.getString(R.string.keyboard_clear), v -> clear(focusProvider.getFocus())));
            }
            keyboardBody.addView(rowLayout);
        }
    }

    private static LinearLayout newRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 splits the container's height equally among the rows.
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return row;
    }

    private static Button newKey(Context context, String text, View.OnClickListener listener) {
        Button key = new Button(context);
        key.setText(text);
        key.setAllCaps(false);
        key.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Each press is reported to click tracking before the key's own action runs.
        key.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            listener.onClick(v);
        });
        return key;
    }

    private static void insert(View focus, String text) {
        // Keys do nothing when focus is on something other than an EditText, or on nothing.
        if (!(focus instanceof EditText)) {
            return;
        }
        EditText editText = (EditText) focus;
        Editable editable = editText.getText();
        // Selection positions are -1 when the field has none, so they are clamped to 0, and min
        // and max handle a selection made backwards. With '12' and the cursor at 2, pressing 3
        // gives '123'; with '12' fully selected, pressing 3 gives '3'.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    private static void delete(View focus) {
        if (!(focus instanceof EditText)) {
            return;
        }
        EditText editText = (EditText) focus;
        Editable editable = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        // A selection is removed as a whole; otherwise the character before the cursor goes, and
        // at position 0 nothing changes.
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            editable.delete(start - 1, start);
        }
    }

    private static void clear(View focus) {
        if (focus instanceof EditText) {
            ((EditText) focus).setText("");
        }
    }
}
