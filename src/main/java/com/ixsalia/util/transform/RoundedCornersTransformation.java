/*
 * Exposes the parent rounded-corner Glide transformation under a second class name, passing the
 * context and the dp radius straight through.
 */
package com.ixsalia.util.transform;

import android.content.Context;

import com.ixsalia.util.image.RoundCornerTransformation;

/**
 * Glide 图片圆角，半径以 dp 给出；与 {@link RoundCornerTransformation} 相同。
 */
public class RoundedCornersTransformation extends RoundCornerTransformation {

    public RoundedCornersTransformation(Context context, int radiusDp) {
        super(context, radiusDp);
    }
}
