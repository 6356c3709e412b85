package com.ixsalia.util;

import android.text.TextUtils;

import java.util.Objects;

/**
 * 字符串比较。
 */
public class StringUtils {

    private StringUtils() {
    }

    /** 内容相同即相等，两个都为 null 也相等 */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    /** 两个编号相同 */
    public static boolean isEqual(long a, long b) {
        return a == b;
    }

    /** equals 相等，两个都为 null 也相等 */
    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** 同 isEqual */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
