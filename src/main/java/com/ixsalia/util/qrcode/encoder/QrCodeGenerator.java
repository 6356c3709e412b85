/*
 * Square QR code bitmap: passes the content to QrCodeUtil.encodeQrBitmap, with the size used as
 * both width and height.
 */
package com.ixsalia.util.qrcode.encoder;

import android.graphics.Bitmap;

import com.ixsalia.util.QrCodeUtil;

/**
 * 生成正方形二维码图片。
 */
public class QrCodeGenerator {

    private QrCodeGenerator() {
    }

    /**
     * @param size 边长，单位像素
     * @return 内容无法编码时为 null
     */
    public static Bitmap create(String content, int size) {
        return QrCodeUtil.encodeQrBitmap(content, size, size);
    }
}
