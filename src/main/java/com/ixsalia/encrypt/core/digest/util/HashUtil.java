/*
 * Hashes text with MD5 over its UTF-8 bytes and returns the 16-byte digest as 32 uppercase hex
 * characters. Null text throws a NullPointerException.
 */
package com.ixsalia.encrypt.core.digest.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 散列
 */
public class HashUtil {

    /**
     * MD5, 32 位大写十六进制
     */
    public static String hash(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as FF
                // instead of a sign-extended value. %02X keeps the leading zero, so 10 gives 0A.
                builder.append(String.format("%02X", b & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // 每个 Java 平台都必须提供 MD5
            throw new IllegalStateException(e);
        }
    }
}
