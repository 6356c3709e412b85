/*
 * Static helpers that rotate a bitmap with a Matrix and write a bitmap to a file as JPEG.
 */
package com.ixsalia.print.selflabel.editor.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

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
        // Null and multiples of 360, including 0, -360 and 720, return the same bitmap object, so
        // the result may be the source itself.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter=true smooths the resampling. For 90 or 270 degrees, width and height swap:
        // 300x200 becomes 200x300.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 以 JPEG（质量 quality）存到 path，成功时为 true。
     */
    public static boolean save(String path, int quality, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(path)) {
            // compress returns false when encoding fails; try-with-resources closes the stream in
            // either case.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 同 save */
    public static boolean saveThumbnail(String path, int quality, Bitmap bitmap) {
        return save(path, quality, bitmap);
    }
}
