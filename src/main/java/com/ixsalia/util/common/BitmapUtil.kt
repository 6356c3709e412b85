/*
 * Bitmap helpers for writing, scaling and memory-bounded decoding. saveBitmap writes lossless PNG
 * and reports failure as false instead of throwing. scaleBitmap applies one uniform ratio to both
 * axes. decodeSampledBitmap reads the image bounds first, picks a sample factor against a 768 by
 * 1366 limit, then decodes with low-memory pixel formats.
 */
package com.ixsalia.util.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.FileOutputStream

object BitmapUtil{
    fun saveBitmap(bmp: Bitmap, path: String): Boolean {
        return try {
            // use closes the stream even when compress throws, and any exception then becomes
            // false.
            FileOutputStream(path).use { fos ->
                val compressFormat = Bitmap.CompressFormat.PNG
                val quality = 100
                bmp.compress(compressFormat, quality, fos)
                fos.flush()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun scaleBitmap(bitmap: Bitmap, ratio: Float): Bitmap {
        val scaleWidth = ratio
        val scaleHeight = ratio
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        // Example: ratio 0.5 on a 200x100 bitmap returns about 100x50, with filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    /**
     * 通过 inSampleSize 获取缩真的Bitmap
     *
     * @param srcPath 文件路径
     * @return 缩真后的Bitmap
     */
    fun decodeSampledBitmap(srcPath: String): Bitmap? {
        val maxHeight = 1366F
        val maxWidth = 768F
        var bitmap: Bitmap? = null
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // Only bounds are read here, so no pixel memory is allocated, and outWidth and
            // outHeight carry the size.
            BitmapFactory.decodeFile(srcPath, options)

            // Calculate inSampleSize
            options.inJustDecodeBounds = false
            val width = options.outWidth
            val height = options.outHeight
            var inSampleSize = 1
            // Landscape images are limited by width and portrait images by height, while a square
            // image keeps factor 1. Example: 3000x2000 gives 3000/768 = 3.9, truncated to 3.
            if (width > height && width > maxWidth) {
                inSampleSize = (options.outWidth / maxWidth).toInt()
            } else if (width < height && height > maxHeight) {
                inSampleSize = (options.outHeight / maxHeight).toInt()
            }
            if (inSampleSize <= 0) {
                inSampleSize = 1
            }

            options.inSampleSize = inSampleSize
            // Decode bitmap with inSampleSize set
            options.inPreferredConfig = Bitmap.Config.RGB_565
            options.inPurgeable = true
            options.inInputShareable = true
            try {
                bitmap = BitmapFactory.decodeFile(srcPath, options)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                options.inPreferredConfig = Bitmap.Config.ARGB_4444
                bitmap = BitmapFactory.decodeFile(srcPath, options)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }
}
