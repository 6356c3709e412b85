/*
 * Turns any text into URL-safe Base64 of its UTF-8 bytes, with no line breaks and no '=' padding.
 * Null becomes an empty string.
 */
package com.ixsalia.encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 把任意文本 (如用户名) 编码成只含字母、数字、"-" 和 "_" 的文本, 可用于文件名和地址
 */
public class StringEncoder {

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
