package net.telvetra.client.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Thin 1-px horizontal separator between rows in the dropped bag.
 * Draws once at the bottom of the row's bounds.
 */
internal class DroppedRowDivider : Drawable() {
    private val paint = Paint().apply {
        color = 0xFF2C3644.toInt()
        strokeWidth = 1f
    }
    override fun draw(canvas: Canvas) {
        // Drawn one pixel above bounds.bottom, which lies just outside the drawable, so the 1-px
        // stroke stays inside its own row.
        val y = bounds.bottom - 1f
        canvas.drawLine(bounds.left.toFloat(), y, bounds.right.toFloat(), y, paint)
    }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * Alpha and color filter requests are ignored, so the line color never changes.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
