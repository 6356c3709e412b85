package com.ixsalia.ui;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.ixsalia.milestone.HintPopup;

/**
 * 快速收款的功能提示气泡。
 */
public class RapidHintPopWindow extends HintPopup {

    /**
     * @param heightDp 高度，单位 dp
     * @param widthDp  宽度，单位 dp
     */
    public RapidHintPopWindow(Context context, CharSequence text, int heightDp, int widthDp, @DrawableRes int backgroundRes) {
        super(context, text, heightDp, widthDp, backgroundRes);
    }
}
