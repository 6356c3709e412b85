/*
 * Exposes one shared instance, because the constructor is private, and treats null and "" alike.
 */
package com.ixsalia.util.common;

/**
 * 字符串检查。
 */
public class StringCheck {
    public static final StringCheck instance = new StringCheck();

    private StringCheck() {
    }

    /** null 或空串 */
    public boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
