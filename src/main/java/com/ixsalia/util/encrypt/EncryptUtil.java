/*
 * Hashes UTF-8 text with MD5 into 32 lowercase hex characters, and turns a key string into its
 * UTF-8 bytes.
 */
package com.ixsalia.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具, 密码等以 32 位小写十六进制 MD5 保存和传输
 */
public class EncryptUtil {

    /**
     * MD5, 32 位小写十六进制
     */
    public static String md5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // A null text throws NullPointerException here.
        byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Each byte gives two hex digits, high nibble first. Masking with 0xF drops the sign bits
        // that >> carries, so byte -1 becomes "ff".
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * 与 md5 相同
     */
    public static String encrypt(String text) throws NoSuchAlgorithmException {
        return md5(text);
    }

    /**
     * 文件加密用的密钥字节（UTF-8）
     */
    public static byte[] toKeyBytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
