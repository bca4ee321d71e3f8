package net.telvetra.client.sprite

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A sprite sheet (`.spr`): palette-indexed images, then 32-bit images, then a 256-colour palette
 * at the end of the file. ACT clips address the 32-bit images after the indexed ones.
 */
class SprFile private constructor(
    /** Indexed images as palette indices, row by row from the top. */
    internal val indexed: List<Image>,
    /** 32-bit images already turned into ARGB ints, row by row from the top. */
    internal val rgba: List<Image>,
    /** 256 ARGB colours; index 0 is the transparent key. */
    internal val palette: IntArray,
) {
    /** One image; [pixels] holds palette indices for indexed images and ARGB for 32-bit ones. */
    internal class Image(val width: Int, val height: Int, val pixels: IntArray)

    val indexedCount: Int get() = indexed.size

    companion object {
        fun load(file: File): SprFile {
            val bytes = file.readBytes()
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(bytes.size >= 6 && bytes[0] == 'S'.code.toByte() && bytes[1] == 'P'.code.toByte()) { "not a SPR file" }
            b.position(2)
            val version = b.short.toInt() and 0xFFFF
            val indexedCount = b.short.toInt() and 0xFFFF
            // Only 2.x sheets carry 32-bit images; older ones hold indexed images alone.
            val rgbaCount = if (version >= 0x200) b.short.toInt() and 0xFFFF else 0
            val indexed = List(indexedCount) {
                val w = b.short.toInt() and 0xFFFF
                val h = b.short.toInt() and 0xFFFF
                val px = IntArray(w * h)
                if (version >= 0x201) {
                    // 2.1 run-length encodes only the transparent index: a 0 byte is followed by
                    // the number of zeros it stands for.
                    val end = (b.short.toInt() and 0xFFFF) + b.position()
                    var i = 0
                    while (b.position() < end && i < px.size) {
                        val v = b.get().toInt() and 0xFF
                        if (v == 0) i += b.get().toInt() and 0xFF else px[i++] = v
                    }
                    b.position(end)
                } else {
                    for (i in px.indices) px[i] = b.get().toInt() and 0xFF
                }
                Image(w, h, px)
            }
            val rgba = List(rgbaCount) {
                val w = b.short.toInt() and 0xFFFF
                val h = b.short.toInt() and 0xFFFF
                val px = IntArray(w * h)
                // Stored bottom row first, each pixel as A, B, G, R.
                for (y in h - 1 downTo 0) for (x in 0 until w) {
                    val a = b.get().toInt() and 0xFF
                    val bl = b.get().toInt() and 0xFF
                    val g = b.get().toInt() and 0xFF
                    val r = b.get().toInt() and 0xFF
                    px[y * w + x] = (a shl 24) or (r shl 16) or (g shl 8) or bl
                }
                Image(w, h, px)
            }
            val palette = IntArray(256)
            val palStart = bytes.size - 1024
            if (palStart >= b.position()) {
                // R, G, B and an unused byte per entry; every colour but the key is opaque.
                for (i in 0 until 256) {
                    val o = palStart + i * 4
                    palette[i] = (0xFF shl 24) or ((bytes[o].toInt() and 0xFF) shl 16) or
                        ((bytes[o + 1].toInt() and 0xFF) shl 8) or (bytes[o + 2].toInt() and 0xFF)
                }
            }
            palette[0] = 0
            return SprFile(indexed, rgba, palette)
        }
    }
}
