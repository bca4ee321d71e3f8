/*
 * Paints a single one-pixel line in a fixed, fully opaque color along the bottom edge of its
 * bounds; alpha and color-filter requests are ignored, so its look never changes.
 */
package net.telvetra.client.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Thin horizontal line drawn between spawn list rows.
 */
internal class SpawnRowDivider : Drawable() {
    private val paint = Paint().apply {
        color = 0xFF2C3644.toInt()
        strokeWidth = 1f
    }
    override fun draw(canvas: Canvas) {
        // The bottom edge of the bounds is exclusive, so subtracting 1 keeps the stroke on the
        // last row inside them; bounds with a bottom of 48 draw at y 47.
        val y = bounds.bottom - 1f
        canvas.drawLine(bounds.left.toFloat(), y, bounds.right.toFloat(), y, paint)
    }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
}
