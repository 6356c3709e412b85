/*
 * EditText that shows a drawn clear button at its end while it has focus and text. It turns Enter
 * keys and input-method actions into OnEnterListener calls. The constructor installs the only real
 * focus listener: it refreshes the clear icon and then forwards the event to callers' listeners,
 * which setOnFocusChangeListener only appends to. A text watcher also refreshes the icon.
 * onTouchEvent clears the text when the icon is tapped. onKeyDown swallows Enter so no newline is
 * typed, and onKeyUp delivers it.
 */
package com.ixsalia.ui.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 可清空、可接扫码枪的输入框。
 * <p>
 * 有焦点且有内容时右侧显示清空按钮，点它清空内容。
 * 扫码枪相当于一个键盘：先输入条码的字符，最后发一个回车。回车（及输入法的完成、搜索等动作）
 * 不换行，而是通知 {@link OnEnterListener}，调用方在这里取条码处理。
 * <p>
 * 控件自己要监听焦点来显示清空按钮，所以调用方的焦点监听用 addOnFocusChangeListener 添加
 * （setOnFocusChangeListener 同样只是添加一个监听）。
 */
public class ScanClearEditText extends AppCompatEditText {

    /** 回车（扫码结束或按了确认键） */
    public interface OnEnterListener {
        void onEnter();
    }

    /**
     * Built once per view at 20 dp and reused for every show and hide of the icon.
     */
    private final Drawable clearDrawable;
    /**
     * Callers' focus listeners, in the order they were added, without duplicates.
     */
    private final List<OnFocusChangeListener> focusListeners = new ArrayList<>();
    private OnEnterListener onEnterListener;
    /**
     * Mirrors whether the icon is shown, so the touch handling and updateClearIcon need not read
     * the drawables back.
     */
    private boolean clearIconVisible;

    public ScanClearEditText(Context context) {
        this(context, null);
    }

    public ScanClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ScanClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 20 dp in pixels; for example, a density of 2.0 gives 40 px.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics()));
        clearDrawable = new ClearDrawable(size);
        // The icon is updated before callers are notified. The loop iterates over a copy, so a
        // listener may add listeners during the dispatch.
        super.setOnFocusChangeListener((v, hasFocus) -> {
            updateClearIcon();
            for (OnFocusChangeListener listener : new ArrayList<>(focusListeners)) {
                listener.onFocusChange(v, hasFocus);
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows or hides the icon as the text becomes non-empty or empty.
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter reaches here with an event or with IME_NULL; it is left to onKeyUp
            // so the listener is not called twice.
            if (event == null && actionId != EditorInfo.IME_NULL) {
                // 输入法的完成、搜索、前往等动作
                return notifyEnter();
            }
            // Returning false lets the default editor-action handling run.
            return false;
        });
        // Sets the initial state: without focus the icon is hidden.
        updateClearIcon();
    }

    public void setOnEnterListener(OnEnterListener listener) {
        this.onEnterListener = listener;
    }

    public void addOnFocusChangeListener(OnFocusChangeListener listener) {
        // null and listeners already added are ignored.
        if (listener != null && !focusListeners.contains(listener)) {
            focusListeners.add(listener);
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Appends instead of replacing, so the internal listener is kept; a listener added this
        // way cannot be removed.
        addOnFocusChangeListener(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The down event is consumed only when a listener exists, so no newline is inserted;
        // without a listener Enter behaves normally.
        if (isEnterKey(keyCode) && onEnterListener != null) {
            // 回车在抬起时处理，按下不换行
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Fires on key up; when there is no listener, notifyEnter returns false and the default
        // handling runs.
        if (isEnterKey(keyCode) && notifyEnter()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Both the main Enter key and the keypad Enter count.
     */
    private static boolean isEnterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Returns whether the event was consumed: false when no listener is set.
     */
    private boolean notifyEnter() {
        if (onEnterListener == null) {
            return false;
        }
        onEnterListener.onEnter();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finished tap (ACTION_UP) while the icon is visible can clear the text.
        if (clearIconVisible && event.getAction() == MotionEvent.ACTION_UP) {
            int iconLeft = getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth();
            // The tap zone runs from the icon's left edge to half an icon width past the content's
            // right edge; for example, width 400, right padding 16 and icon 40 accept x from 344
            // to 404.
            if (event.getX() >= iconLeft && event.getX() <= getWidth() - getPaddingRight() + clearDrawable.getIntrinsicWidth() / 2f) {
                // The text watcher then fires, and updateClearIcon hides the icon.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // The icon is shown only when the view has focus, is enabled and holds at least one
        // character.
        boolean visible = hasFocus() && isEnabled() && getText() != null && getText().length() > 0;
        // Returns early only when both the flag and the end drawable already match, so the
        // drawable is put back if other code replaced it.
        if (visible == clearIconVisible && getCompoundDrawablesRelative()[2] == (visible ? clearDrawable : null)) {
            return;
        }
        clearIconVisible = visible;
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Keeps the start, top and bottom drawables and changes only the end slot;
        // "WithIntrinsicBounds" sizes the icon to its own 20 dp.
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    /** 清空按钮：灰色圆底上一个白色叉 */
    private static class ClearDrawable extends Drawable {
        private final int size;
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ClearDrawable(int size) {
            this.size = size;
            circlePaint.setColor(0xFFBBBBBB);
            crossPaint.setColor(0xFFFFFFFF);
            // Stroke width is a tenth of the size, but at least 2 px; for example, size 40 gives
            // 4.
            crossPaint.setStrokeWidth(Math.max(2f, size / 10f));
            crossPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            float cx = getBounds().exactCenterX();
            float cy = getBounds().exactCenterY();
            // The radius comes from the current bounds, so the circle fits in a non-square area.
            float r = Math.min(getBounds().width(), getBounds().height()) / 2f;
            canvas.drawCircle(cx, cy, r, circlePaint);
            // Each arm of the cross reaches 40% of the radius from the centre.
            float d = r * 0.4f;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, crossPaint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, crossPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            crossPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
            crossPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the area outside the circle is left transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
