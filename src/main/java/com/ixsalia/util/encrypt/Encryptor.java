/*
 * Encrypts and decrypts strings with AES-256 in CBC mode. The key is derived on each call as the
 * SHA-256 of the passphrase. encrypt puts a fresh random 16-byte IV before the ciphertext and
 * Base64-encodes the whole, and decrypt splits that layout back apart. DEFAULT is built once from
 * PosConstants.APP_SECRET and shared.
 */
package com.ixsalia.util.encrypt;

import android.util.Base64;

import com.ixsalia.pos.constants.PosConstants;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 解密
 * <p>
 * 密文为 Base64, 前 16 字节是 IV, 其余是 AES/CBC/PKCS5Padding 密文。
 * 密钥由口令的 SHA-256 得到; DEFAULT 的口令是 PosConstants.APP_SECRET (发布时替换)。
 * 密钥不对时解密或 UTF-8 解码失败, 抛出异常。
 */
public class Encryptor {

    public static final Encryptor DEFAULT = new Encryptor(PosConstants.APP_SECRET);

    private static final int IV_LENGTH = 16;

    private final String passphrase;

    public Encryptor(String passphrase) {
        this.passphrase = passphrase;
    }

    /**
     * 与 decrypt 对应：随机 IV 放在密文前，整体 Base64（不换行）。
     */
    public String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call means the same text encrypts to different output every time.
        new java.security.SecureRandom().nextBytes(iv);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Example layout: 5 plain bytes pad to 16, and the 16-byte IV in front makes 32 bytes
        // before Base64.
        byte[] data = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, data, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public String decrypt(String base64) throws Exception {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        // A bare IV, or anything shorter, is rejected before any cipher work; at least one byte
        // must follow the 16 IV bytes.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("cipher text too short");
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
        // With a wrong key, doFinal usually fails here with BadPaddingException, before any
        // decoding happens.
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        // 严格按 UTF-8 解码, 密钥不对得到的乱码在这里报错, 不会当作明文显示
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain))
                .toString();
    }
}
