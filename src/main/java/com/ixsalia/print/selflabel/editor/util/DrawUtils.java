/*
 * Geometry and black-and-white helpers for the label editor. The black-and-white result is cached
 * per source bitmap in a static map, and the synchronized method guards that map with the class
 * lock.
 */
package com.ixsalia.print.selflabel.editor.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 标签编辑器的绘图工具。
 */
public final class DrawUtils {

    // 已转换的黑白图，按原图缓存，原图被回收后随之释放
    private static final Map<Bitmap, Bitmap> MONO_CACHE = new WeakHashMap<>();

    private DrawUtils() {
    }

    /**
     * 把点 (x, y) 绕 (pivotX, pivotY) 旋转 degrees 度，结果写入 out。
     */
    public static void rotatePoint(PointF out, float degrees, float x, float y, float pivotX, float pivotY) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        float dx = x - pivotX;
        float dy = y - pivotY;
        // Standard 2D rotation about the pivot. In y-down view coordinates a positive angle turns
        // clockwise: (10, 0) about (0, 0) by 90 gives about (0, 10). x and y are passed by value,
        // so out's own fields may be passed in.
        out.x = (float) (pivotX + dx * cos - dy * sin);
        out.y = (float) (pivotY + dx * sin + dy * cos);
    }

    /**
     * 转成只有黑白两色的图片，和热敏打印机打出来的效果一致：
     * 灰度低于 128 的像素为黑，其余（含透明）为白。
     */
    public static synchronized Bitmap convertBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return source;
        }
        Bitmap cached = MONO_CACHE.get(source);
        // A cached entry that was recycled is recomputed and replaced below.
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Integer luma with weights of 299, 587 and 114 per mille. Pure red (255, 0, 0) gives
            // 76 and turns black; light gray (200, 200, 200) gives 200 and turns white.
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            // Pixels with alpha below 128 become white, whatever their colour.
            pixels[i] = (Color.alpha(p) >= 128 && gray < 128) ? Color.BLACK : Color.WHITE;
        }
        Bitmap mono = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        MONO_CACHE.put(source, mono);
        return mono;
    }
}
