/*
 * Makes a whole row clickable on behalf of one control inside it. onClick records the click, then
 * lets onViewClick and checkPermission cancel the default action. Otherwise it acts by the
 * target's type: focus and cursor for an EditText, toggle for a Checkable, and onSwitchClick for
 * anything else. Subclasses customise the behaviour through the protected hooks, and a checked
 * listener can be attached for the switch case.
 */
package com.ixsalia.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;

import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ImageCheckBox;

/**
 * 点整行时操作行里的控件：
 * 输入框取得焦点、光标移到末尾，需要时弹出软键盘，然后回调 onEditResult；
 * 勾选框切换勾选；其他控件（开关图标）切换选中状态，经 onSwitchClick。
 * 子类在 onViewClick 中返回 true 时不再做上述处理。
 */
public class ClickEditTextListener implements View.OnClickListener {
    protected final Context context;
    protected final View target;
    private final boolean showSoftInput;
    /**
     * Used only by onSwitchClick; EditText and Checkable targets never reach it.
     */
    private ImageCheckBox.OnCheckedChangeListener onCheckedListener;

    public ClickEditTextListener(Context context, View target) {
        this(context, target, true);
    }

    /**
     * @param showSoftInput 输入框取得焦点时是否弹出系统软键盘（有自带数字键盘的页面传 false）
     */
    public ClickEditTextListener(Context context, View target, boolean showSoftInput) {
        this.context = context;
        this.target = target;
        this.showSoftInput = showSoftInput;
    }

    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        // A null target ignores the click. onViewClick runs before checkPermission, so a subclass
        // that handles the click itself skips the permission check.
        if (target == null || onViewClick(v, target) || checkPermission(v, target)) {
            return;
        }
        if (target instanceof EditText) {
            EditText editText = (EditText) target;
            // A disabled input is not focused, but onEditResult still runs, with false.
            boolean editable = editText.isEnabled();
            if (editable) {
                editText.requestFocus();
                // Puts the cursor after the existing text, e.g. at 5 after five characters.
                editText.setSelection(editText.getText().length());
                if (showSoftInput) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // SHOW_IMPLICIT is an implicit request, which the system may decline.
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
            onEditResult(editable);
        } else if (target instanceof Checkable) {
            ((Checkable) target).toggle();
        } else {
            onSwitchClick(v, target);
        }
    }

    /**
     * 点击时先调用。
     *
     * @param clickView 被点的行
     * @param target    行里的控件
     * @return true 表示已处理，不再做默认处理
     */
    protected boolean onViewClick(View clickView, View target) {
        return false;
    }

    /**
     * 输入框的处理结束后调用。
     *
     * @param isInputMethodActive 输入框可以输入（已取得焦点）
     */
    protected void onEditResult(boolean isInputMethodActive) {
    }

    /** 开关类控件：默认切换选中状态，再经 onToggled 和 setOnCheckedListener 的回调通知 */
    protected void onSwitchClick(View clickView, View target) {
        // The state is flipped first, so both callbacks read the new value from
        // target.isSelected().
        target.setSelected(!target.isSelected());
        onToggled(clickView, target);
        if (onCheckedListener != null) {
            onCheckedListener.onCheckedChanged(null, target.isSelected());
        }
    }

    /**
     * 点击时在默认处理之前调用
     *
     * @return true 表示没有权限，不做处理
     */
    protected boolean checkPermission(View clickView, View target) {
        return false;
    }

    /** 开关切换后调用，target.isSelected() 为新的状态 */
    protected void onToggled(View clickView, View target) {
    }

    /** 开关切换后回调，第一个参数为 null */
    public void setOnCheckedListener(ImageCheckBox.OnCheckedChangeListener listener) {
        this.onCheckedListener = listener;
    }
}
