/*
 * Null-or-zero-length check only, so text made only of spaces counts as non-empty.
 */
package com.ixsalia.util;

/**
 * 文字判断。
 */
public class TextHelper {

    private TextHelper() {
    }

    /** null 或长度为 0 */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
