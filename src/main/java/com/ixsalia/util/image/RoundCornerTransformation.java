/*
 * Glide transformation that rounds bitmap corners, with the radius converted once from dp to
 * pixels. equals, hashCode and the disk cache key all depend only on the class ID and the pixel
 * radius, so instances with the same radius share cached results.
 */
package com.ixsalia.util.image;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.ixsalia.util.DensityUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide 图片圆角，半径以 dp 给出。
 */
public class RoundCornerTransformation extends BitmapTransformation {
    private static final String ID = "com.ixsalia.util.image.RoundCornerTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

    private final int radiusPx;

    public RoundCornerTransformation(Context context, int radiusDp) {
        // The radius is fixed in pixels here, so the context's density at construction time
        // decides it.
        this.radiusPx = DensityUtil.INSTANCE.dpToPx(context, radiusDp);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool, toTransform, radiusPx);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundCornerTransformation && o.getClass() == getClass()
                && ((RoundCornerTransformation) o).radiusPx == radiusPx;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radiusPx;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius is added as four big-endian bytes after the ID, so different radii give
        // different cache keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radiusPx).array());
    }
}
