/*
 * Makes an image view act as a checkbox. A click toggles the state through setChecked. setChecked
 * adds state_checked to the drawable state so a selector can switch images, then notifies the one
 * listener. Calls that set the same state again do nothing and send no notification.
 */
package com.ixsalia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 图片形式的勾选框：点击切换选中状态。图片用带 state_checked 的 selector 区分两种状态。
 */
public class ImageCheckBox extends AppCompatImageView implements Checkable {
    /**
     * The one extra drawable state that is merged in while checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ImageCheckBox imageCheckBox, boolean isChecked);
    }

    private boolean checked;
    private OnCheckedChangeListener onCheckedChangeListener;

    public ImageCheckBox(Context context) {
        // Delegates with null attributes so both constructors end up clickable.
        this(context, null);
    }

    public ImageCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable is required for taps to reach performClick, and performClick is where the
        // toggle happens.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Toggles before the super call, so the checked-change listener runs before any
        // OnClickListener and sees the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * 状态改变时刷新图片并通知监听器；状态不变时什么也不做。
     */
    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        // Makes onCreateDrawableState run again so the selector picks the image for the new state.
        refreshDrawableState();
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot so that state_checked can be merged into the returned array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    /** 同 setOnCheckedChangeListener */
    public void setOnCheckedListener(OnCheckedChangeListener listener) {
        setOnCheckedChangeListener(listener);
    }

    /** 同 setChecked */
    public void setCheckedState(boolean checked) {
        setChecked(checked);
    }
}
