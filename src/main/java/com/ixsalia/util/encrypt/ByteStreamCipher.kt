/*
 * Encrypts one file into another, and decrypts back, with DES/ECB/PKCS5Padding keyed by the raw
 * bytes given. encrypt lets every exception escape, while decrypt turns I/O failures into result
 * codes.
 */
package com.ixsalia.util.encrypt

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.SecretKeySpec

/**
 * 文件的 DES 加密：src 加密后写入 dst
 */
object ixsaliaEncryptByteStream {
    fun encrypt(src: String, dst: String, key: ByteArray) {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES"))
        File(src).inputStream().use { input ->
            CipherOutputStream(File(dst).outputStream(), cipher).use { input.copyTo(it) }
        }
    }
}

/**
 * 文件的 DES 解密
 */
object ixsaliaDecryptByteStream {
    /** 文件不存在或读写失败 */
    const val ERROR_IO = 0
    const val SUCCESS = 1
    /** 不是用这个密钥加密的文件 */
    const val ERROR_KEY = 2

    fun decrypt(src: String, dst: String, key: ByteArray): Int {
        return try {
            val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "DES"))
            // dst is opened before src, so dst is created or emptied even when src cannot be read.
            File(dst).outputStream().use { output ->
                CipherInputStream(File(src).inputStream(), cipher).use { it.copyTo(output) }
            }
            SUCCESS
        } catch (e: IOException) {
            // Only IOException is caught. Its cause decides between ERROR_KEY and ERROR_IO, and
            // errors thrown by getInstance or init still reach the caller.
            if (e.cause is GeneralSecurityException) ERROR_KEY else ERROR_IO
        }
    }
}
