package com.ixsalia.print.selflabel.editor.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 位图旋转。
 */
public final class BitmapRotator {

    private BitmapRotator() {
    }

    /**
     * 顺时针旋转 degrees 度，返回新位图；角度为 360 的整数倍时原样返回，源图不会被回收。
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
