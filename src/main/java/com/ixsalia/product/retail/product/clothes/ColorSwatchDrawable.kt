/*
 * Draws a color swatch as a filled, anti-aliased rounded rectangle of a fixed size, or a centered
 * "none" marker image when the color is 0. Drawing starts at the canvas origin and uses the
 * constructor's width and height, not the drawable's bounds. The intrinsic width and height report
 * that same fixed size.
 */
package com.ixsalia.product.retail.product.clothes

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

import com.ixsalia.basic.RootApplication
import com.ixsalia.vip.R

class ColorSwatchDrawable(
    private val color: Int,
    private val width: Float,
    private val height: Float,
    private val radius: Float
) : Drawable() {

    /** 宽高为整数像素时 */
    constructor(color: Int, width: Int, height: Int, radius: Float) : this(color, width.toFloat(), height.toFloat(), radius)

    private val paint = Paint().apply {
        this.color = this@ColorSwatchDrawable.color
        this.isAntiAlias = true
        this.style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas?) {
        if (color == 0) {
            // no color: draw the "none" marker centered
            val options = BitmapFactory.Options()
            // Decodes the marker at reduced resolution, so its size on screen depends on the
            // resource and this subsampling, not on the swatch size.
            options.inSampleSize = 5
            val bitmap = BitmapFactory.decodeResource(RootApplication.getAppResources(), R.drawable.clothes_color_none, options)
            // Centers the marker. With width 40 and a bitmap 25 wide, left is 20 - 12 = 8, because
            // bitmap.width / 2 is integer division.
            canvas!!.drawBitmap(bitmap, width / 2 - bitmap.width / 2, height / 2 - bitmap.height / 2, null)
            bitmap.recycle()
        } else {
            val rect = RectF(0f, 0f, width, height)
            canvas!!.drawRoundRect(rect, radius, radius, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Truncates toward zero, so a width of 24.7 reports 24.
     */
    override fun getIntrinsicWidth(): Int = width.toInt()

    override fun getIntrinsicHeight(): Int = height.toInt()
}
