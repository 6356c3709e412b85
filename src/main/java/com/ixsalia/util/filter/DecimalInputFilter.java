/*
 * Limits typed text by building the text as it would look after the edit. The edit is rejected
 * when that text fails the format, decimal-place or maximum check. create and its aliases each
 * wrap one filter in an array.
 */
package com.ixsalia.util.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 数字输入限制：最大值和小数位数。
 * 输入后的文字不是合法的非负小数、超过最大值或小数位数超出时，这次输入不生效。
 * 例如 create(99, 3) 允许 "12.345"，拒绝 "100" 和 "1.2345"。
 */
public class DecimalInputFilter implements InputFilter {
    private static final int DEFAULT_SCALE = 2;

    private final double max;
    private final int scale;

    public DecimalInputFilter(double max, int scale) {
        this.max = max;
        this.scale = scale;
    }

    /** 最大值 max，两位小数 */
    public static InputFilter[] create(double max) {
        return create(max, DEFAULT_SCALE);
    }

    public static InputFilter[] create(double max, int scale) {
        return new InputFilter[]{new DecimalInputFilter(max, scale)};
    }

    // 各处调用的写法不同：以下都与 create 相同

    public static InputFilter[] createDefault(double max) {
        return create(max);
    }

    public static InputFilter[] createFilters(double max) {
        return create(max);
    }

    public static InputFilter[] createFilters(double max, int scale) {
        return create(max, scale);
    }

    public static InputFilter[] getFilters(double max) {
        return create(max);
    }

    public static InputFilter[] ofMax(double max) {
        return create(max);
    }

    public static InputFilter[] ofMaxAndScale(double max, int scale) {
        return create(max, scale);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Joins the kept text before the edit, the new characters and the kept text after, e.g.
        // inserting "3" at the end of "12" gives "123".
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Returning null accepts the edit and "" cancels it, so clearing the field is always
        // allowed.
        if (result.isEmpty()) {
            return null;
        }
        // Only digits with at most one dot pass: "1.", ".5" and "." are accepted, while "-1" and
        // "1,0" are not.
        if (!result.matches("\\d*(\\.\\d*)?")) {
            return "";
        }
        int dot = result.indexOf('.');
        if (dot >= 0 && result.length() - dot - 1 > scale) {
            return "";
        }
        // With scale 0 the line above lets "1." through, and this check rejects it.
        if (scale == 0 && dot >= 0) {
            return "";
        }
        if (!".".equals(result)) {
            // A leading dot gets a 0, so ".5" parses as 0.5; a lone "." skips the maximum check.
            double value = Double.parseDouble(result.startsWith(".") ? "0" + result : result);
            if (value > max) {
                return "";
            }
        }
        return null;
    }
}
