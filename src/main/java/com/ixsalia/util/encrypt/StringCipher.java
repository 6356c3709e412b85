/*
 * Wraps Encryptor.DEFAULT in one shared instance and turns every failure, including a null text,
 * into IllegalStateException with the cause kept. decrypt trims surrounding whitespace first, so
 * text with a trailing newline decodes the same as the bare text.
 */
package com.ixsalia.util.encrypt;

/**
 * 与条码库服务器往来的内容加解密，格式同 {@link Encryptor}（AES/CBC，IV 在前，Base64）。
 * 出错（密文损坏、密钥不对）时抛出 IllegalStateException。
 */
public class StringCipher {
    public static final StringCipher instance = new StringCipher(Encryptor.DEFAULT);

    private final Encryptor encryptor;

    private StringCipher(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public String encrypt(String plainText) {
        try {
            return encryptor.encrypt(plainText);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    public String decrypt(String cipherText) {
        try {
            return encryptor.decrypt(cipherText.trim());
        } catch (Exception e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }
}
