/*
 * Turns a numeric id into fixed-width base-62 text by dividing repeatedly by 62 and mapping each
 * remainder into a 62-character alphabet.
 */
package com.ixsalia.util;

import org.apache.commons.lang3.StringUtils;

/**
 * encode actual id into base62, left-padded with '0' to at least 10 characters
 */
public class Base62Encoder {
    private static String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static int RADIX = 62;
    private static int PAD_LENGTH = 10;

    public static String encode(long id) {
        StringBuilder sb = new StringBuilder();
        // Digits come out least significant first and are reversed before padding; 125 gives
        // remainder 1, then the remaining 2, so the result is "0000000021".
        while (id > RADIX - 1) {
            sb.append(ALPHABET.charAt(Long.valueOf(id % RADIX).intValue()));
            id /= RADIX;
        }
        // The value left, 0 to 61, becomes the leading digit; a negative id skips the loop and
        // makes charAt throw.
        sb.append(ALPHABET.charAt(Long.valueOf(id).intValue()));
        return StringUtils.leftPad(sb.reverse().toString(), PAD_LENGTH, '0');
    }
}
