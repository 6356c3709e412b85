/*
 * Limits decimal entry while the rounding-to-five setting is on: returning null keeps an edit, and
 * returning an empty string drops the typed text.
 */
package com.ixsalia.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.ixsalia.db.LQKConfiguration;

/**
 * 小数位数筛选
 */
public class DecimalInputFilter implements InputFilter {

    boolean strict;
    int decimalPlaces;
    boolean blockWithoutDot;

    public DecimalInputFilter(boolean strict, int decimalPlaces, boolean blockWithoutDot) {
        this.strict = strict;
        this.decimalPlaces = decimalPlaces;
        this.blockWithoutDot = blockWithoutDot;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        if (LQKConfiguration.getInstance().isRoundingToFiveEnabled()) {
            // With both strict and blockWithoutDot set, the filter accepts every edit.
            if (strict && blockWithoutDot)
                return null;

            // Rebuilds the field as it would read after the edit. With 2 places, typing 3 after
            // "1.2" gives "1.23", which is refused, while "1.25" or "1.20" pass; fractions of any
            // other length are not checked.
            String newText = TextUtils.concat(dest.subSequence(0, dstart), source, dest.subSequence(dend, dest.length())).toString();
            int index = newText.indexOf(".");
            if (index != -1 && newText.length() - 1 - index == decimalPlaces) {
                char c = newText.charAt(newText.length() - 1);
                if (c != '0' && c != '5') {
                    return "";
                }
            }
        }
        return null;
    }
}
