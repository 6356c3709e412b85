/*
 * Adapter that implements all three TextWatcher callbacks as empty methods, so subclasses override
 * only the ones they need.
 */
package com.ixsalia.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 只需要关心部分回调时使用的 TextWatcher，其余回调为空。
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
