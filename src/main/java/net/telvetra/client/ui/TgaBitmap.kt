package net.telvetra.client.ui

import android.graphics.Bitmap
import java.io.File

/**
 * Decodes 24/32-bit true-colour TGA files, plain or run-length encoded, into ARGB bitmaps
 * (Android's decoders don't read TGA).
 */
object TgaBitmap {
    /**
     * Rows come out top row first whatever the file's origin; [flip] then turns the image upside
     * down, for consumers that want the bottom row first. Other TGA kinds give null.
     */
    fun decode(file: File, flip: Boolean): Bitmap? {
        val d = runCatching { file.readBytes() }.getOrNull() ?: return null
        if (d.size < 18) return null
        fun u8(o: Int) = d[o].toInt() and 0xFF
        fun u16(o: Int) = u8(o) or (u8(o + 1) shl 8)
        val type = u8(2)
        val w = u16(12)
        val h = u16(14)
        val bpp = u8(16) / 8
        if ((type != 2 && type != 10) || (bpp != 3 && bpp != 4) || w == 0 || h == 0) return null
        // Skip the image id and any colour map true-colour files may still carry.
        var p = 18 + u8(0) + (if (u8(1) != 0) u16(5) * ((u8(7) + 7) / 8) else 0)
        val px = IntArray(w * h)
        fun pixel(o: Int): Int =
            (if (bpp == 4) u8(o + 3) shl 24 else 0xFF shl 24) or (u8(o + 2) shl 16) or (u8(o + 1) shl 8) or u8(o)
        var i = 0
        while (i < px.size) {
            if (p + bpp > d.size) return null
            if (type == 2) {
                px[i++] = pixel(p); p += bpp
                continue
            }
            // Packet header: high bit set = one pixel repeated, else that many raw pixels.
            val hdr = u8(p++)
            val n = (hdr and 0x7F) + 1
            if (hdr and 0x80 != 0) {
                val c = pixel(p); p += bpp
                repeat(minOf(n, px.size - i)) { px[i++] = c }
            } else {
                repeat(minOf(n, px.size - i)) {
                    if (p + bpp > d.size) return null
                    px[i++] = pixel(p); p += bpp
                }
            }
        }
        // Descriptor bit 5 says the file starts with the top row; by default it is the bottom.
        val bottomFirst = u8(17) and 0x20 == 0
        val out = if (bottomFirst != flip) IntArray(px.size).also { o ->
            for (y in 0 until h) System.arraycopy(px, y * w, o, (h - 1 - y) * w, w)
        } else px
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }
}
