/*
 * Shows a title, a message and up to three buttons from ui_confirm_dialog, with the button set
 * fixed once by dialogType in the constructor. Each click calls the head of one ConfirmCallback
 * chain, whose default methods forward through every alias name, so overriding any single name
 * receives the click. After the callback returns, dismissIfAuto closes the dialog unless
 * autoDismiss is false. The many setters and getters are aliases over a few operations on the same
 * views and window attributes.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;

/**
 * 确认对话框：标题、内容和底部按钮（取消 / 中间 / 确认）。
 * <p>
 * dialogType：1 取消和确认两个按钮（默认），2 只有确认按钮，3 取消、中间、确认三个按钮。
 * 按钮点击先回调 ConfirmCallback，autoDismiss 为 true（默认）时随后关闭对话框。
 * 调用方也可以通过 getXxxButton() 直接改按钮的文字、样式和点击事件。
 */
public class ConfirmDialog extends BaseDialog {
    public static final int TYPE_TWO_BUTTONS = 1;
    public static final int TYPE_ONE_BUTTON = 2;
    public static final int TYPE_THREE_BUTTONS = 3;

    /**
     * 按钮回调。各页面给同一个按钮起的名字不同，下面每组名字是同一个回调，实现其中任意一个即可：
     * 确认（右侧）onSaveAndExit / onSave / onConfirm / onPositive / onConfirmClick / onRightClick，
     * 取消（左侧）onDiscard / onExit / onCancel / onNegative / onCancelClick / onLeftClick，
     * 中间（关闭）onNeutral / onClose / onDismiss / onDismissed / onDelete。
     */
    public interface ConfirmCallback {
        /**
         * Positive chain: onSaveAndExit → onSave → onConfirm → onPositive → onConfirmClick →
         * onRightClick, and the dialog calls only the head. Example: overriding only onConfirm
         * means onSaveAndExit and onSave fall through to it, while onPositive and the names below
         * it are no longer reached.
         */
        default void onSaveAndExit() {
            onSave();
        }

        default void onSave() {
            onConfirm();
        }

        default void onConfirm() {
            onPositive();
        }

        default void onPositive() {
            onConfirmClick();
        }

        default void onConfirmClick() {
            onRightClick();
        }

        default void onRightClick() {
        }

        /**
         * Negative chain, started by the dialog at onDiscard and ending in the empty onLeftClick.
         */
        default void onDiscard() {
            onExit();
        }

        default void onExit() {
            onCancel();
        }

        default void onCancel() {
            onNegative();
        }

        default void onNegative() {
            onCancelClick();
        }

        default void onCancelClick() {
            onLeftClick();
        }

        default void onLeftClick() {
        }

        /**
         * Neutral chain, started at onNeutral by the middle button; despite its name, onDismiss
         * here is reached only through that chain.
         */
        default void onNeutral() {
            onClose();
        }

        default void onClose() {
            onDismiss();
        }

        default void onDismiss() {
            onDismissed();
        }

        default void onDismissed() {
            onDelete();
        }

        default void onDelete() {
        }
    }

    /**
     * Shadows BaseDialog's titleView, which this class leaves unassigned; setTitle writes to this
     * field.
     */
    private final TextView titleView;
    private final TextView messageView;
    private final TextView negativeButton;
    private final TextView neutralButton;
    private final TextView positiveButton;
    /**
     * Not final, so setCallback can replace it. The click lambdas read the field at click time, so
     * a replacement takes effect on later clicks.
     */
    private ConfirmCallback callback;
    private final boolean autoDismiss;

    public ConfirmDialog(Context context, ConfirmCallback callback) {
        this(context, TYPE_TWO_BUTTONS, callback, true);
    }

    public ConfirmDialog(Context context, int dialogType, ConfirmCallback callback) {
        this(context, dialogType, callback, true);
    }

    /**
     * @param autoDismiss 点击按钮后是否自动关闭；为 false 时由回调决定何时 dismiss
     */
    public ConfirmDialog(Context context, int dialogType, ConfirmCallback callback, boolean autoDismiss) {
        super(context, R.layout.ui_confirm_dialog);
        this.callback = callback;
        this.autoDismiss = autoDismiss;
        titleView = contentView.findViewById(R.id.dialog_title);
        messageView = contentView.findViewById(R.id.dialog_message);
        negativeButton = contentView.findViewById(R.id.dialog_negative);
        neutralButton = contentView.findViewById(R.id.dialog_neutral);
        positiveButton = contentView.findViewById(R.id.dialog_positive);

        // Negative is hidden only for TYPE_ONE_BUTTON, and neutral is shown only for
        // TYPE_THREE_BUTTONS, so any other value, such as 0, behaves like TYPE_TWO_BUTTONS.
        negativeButton.setVisibility(dialogType == TYPE_ONE_BUTTON ? View.GONE : View.VISIBLE);
        neutralButton.setVisibility(dialogType == TYPE_THREE_BUTTONS ? View.VISIBLE : View.GONE);

        // Null-checked on every click, because setCallback may clear the callback.
        negativeButton.setOnClickListener(v -> {
            if (this.callback != null) {
                this.callback.onDiscard();
            }
            dismissIfAuto();
        });
        neutralButton.setOnClickListener(v -> {
            if (this.callback != null) {
                this.callback.onNeutral();
            }
            dismissIfAuto();
        });
        positiveButton.setOnClickListener(v -> {
            if (this.callback != null) {
                this.callback.onSaveAndExit();
            }
            dismissIfAuto();
        });
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    /**
     * The isShowing check makes this harmless when the callback has already dismissed the dialog.
     */
    private void dismissIfAuto() {
        if (autoDismiss && isShowing()) {
            dismiss();
        }
    }

    /**
     * Writes into the layout's own title view, since BaseDialog removed the window title feature.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /** 能否按返回键或点窗口外关闭 */
    public void setCancelAllowed(boolean allowed) {
        setCancelable(allowed);
        setCanceledOnTouchOutside(allowed);
    }

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * 内容为 HTML 文本，例如带 &lt;font color=...&gt; 的提示。
     */
    public void setTips(String html) {
        // Html.fromHtml parses tags into spans, so characters such as < or & in plain text are
        // read as markup; use setMessage for raw text.
        messageView.setText(Html.fromHtml(html));
    }

    public void setPositiveText(CharSequence text) {
        positiveButton.setText(text);
    }

    public void setNegativeText(CharSequence text) {
        negativeButton.setText(text);
    }

    public TextView getPositiveButton() {
        return positiveButton;
    }

    /** 同 getPositiveButton */
    public TextView getConfirmButton() {
        return positiveButton;
    }

    public TextView getNegativeButton() {
        return negativeButton;
    }

    /** 同 getNegativeButton */
    public TextView getCancelButton() {
        return negativeButton;
    }

    public TextView getNeutralButton() {
        return neutralButton;
    }

    /** 同 getNeutralButton */
    public TextView getCenterButton() {
        return neutralButton;
    }

    /** 窗口宽度，单位像素 */
    public void setWidth(int width) {
        // Reads the current LayoutParams and writes them back, so attributes already set stay
        // unchanged. MATCH_PARENT or WRAP_CONTENT can also be passed here.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            window.setAttributes(params);
        }
    }

    /** 窗口高度，单位像素 */
    public void setHeight(int height) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = height;
            window.setAttributes(params);
        }
    }

    /** 窗口相对居中位置的纵向偏移，单位像素 */
    public void setOffsetY(int offsetY) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = offsetY;
            window.setAttributes(params);
        }
    }

    // region 各处调用的写法不同，都在这里

    public void setMessageText(CharSequence message) {
        setMessage(message);
    }

    /** 内容文字，字号单位 sp */
    public void setMessageWithTextSize(CharSequence message, int textSizeSp) {
        setMessage(message);
        // The size is applied to the message view itself, so it also holds for later setMessage
        // calls.
        messageView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    public void setConfirmText(CharSequence text) {
        setPositiveText(text);
    }

    public void setConfirmButtonText(CharSequence text) {
        setPositiveText(text);
    }

    public void setRightButtonText(CharSequence text) {
        setPositiveText(text);
    }

    /** 只有一个按钮时（TYPE_ONE_BUTTON）按钮的文字 */
    public void setSingleButtonText(CharSequence text) {
        // With TYPE_ONE_BUTTON only the positive button is visible, so that button carries the
        // lone text.
        setPositiveText(text);
    }

    public void setButtonText(CharSequence text) {
        setPositiveText(text);
    }

    public void setCancelText(CharSequence text) {
        setNegativeText(text);
    }

    public void setLeftButtonText(CharSequence text) {
        setNegativeText(text);
    }

    public void setLeftButton(CharSequence text) {
        setNegativeText(text);
    }

    public void setRightButton(CharSequence text) {
        setPositiveText(text);
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
    }

    // endregion
}
