/*
 * Decodes with the platform decoder, sets each pixel equal to the opaque magenta key to 0
 * (transparent) and builds a new ARGB_8888 bitmap from the copied pixels.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Decodes UI `.bmp` art, where pure magenta (255, 0, 255) is the transparent colour key.
 */
object UiBmp {
    private const val KEY = 0xFFFF00FF.toInt()

    fun decode(file: File): Bitmap? {
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val w = src.width
        val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        src.recycle()
        // Only exact matches are keyed; a near-magenta pixel stays opaque.
        for (i in px.indices) if (px[i] == KEY) px[i] = 0
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
