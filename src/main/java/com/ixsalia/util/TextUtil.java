/*
 * Treats text as empty when it is null, zero-length, or only whitespace; trim drops characters up
 * to U+0020 only, so a full-width space still counts as content.
 */
package com.ixsalia.util;

/**
 * 文字判断。
 */
public class TextUtil {

    private TextUtil() {
    }

    /** null、空串或只有空白时为 true */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
