/*
 * Builds tiny TGA and BMP files byte by byte in a temporary folder and checks the ARGB pixels that
 * TgaBitmap and UiBmp decode from them. It covers run and raw packets, both row origins, alpha, an
 * unsupported image type and the magenta key. pixels lists each bitmap top row first, left to
 * right, so every expected list reads in that order.
 */
package net.telvetra.client.ui

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageDecodersTest {
    private val dir = Files.createTempDirectory("img").toFile()

    private fun file(name: String, fill: ByteBuffer.() -> Unit): File {
        // 256 bytes is more than any fixture here needs; only the bytes up to the buffer position
        // are written to the file.
        val b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).apply(fill)
        return File(dir, name).apply { writeBytes(b.array().copyOf(b.position())) }
    }

    private fun ByteBuffer.tgaHeader(type: Int, w: Int, h: Int, bpp: Int, desc: Int) {
        // TGA header: no image id, no colour map, the image type, 9 zero bytes for the colour map
        // spec and origin, then width, height, bits per pixel and descriptor.
        put(0); put(0); put(type.toByte()); put(ByteArray(9)); putShort(w.toShort()); putShort(h.toShort())
        put(bpp.toByte()); put(desc.toByte())
    }

    private fun pixels(b: android.graphics.Bitmap) = (0 until b.height).flatMap { y -> (0 until b.width).map { b.getPixel(it, y) } }

    @Test
    fun tgaReadsRunsRawPacketsAndBothOrigins() {
        // 32-bit, top row first: a run of 2 red, then 2 raw pixels (blue, fully transparent green).
        val rle = file("a.tga") {
            // Type 10 is run-length truecolour; descriptor 0x28 sets the top-left origin bit
            // (0x20) and 8 alpha bits.
            tgaHeader(10, 2, 2, 32, 0x28)
            // 0x81 has the run bit set and a count field of 1, giving 2 pixels of one BGRA value,
            // 0, 0, 255, 255: opaque red.
            put(0x81.toByte()); put(byteArrayOf(0, 0, -1, -1))
            // Header 1 is a raw packet of 2 pixels: B 255 with A 255 is blue, then green with
            // alpha 0, which reads back as 0.
            put(1); put(byteArrayOf(-1, 0, 0, -1, 0, -1, 0, 0))
        }
        val red = 0xFFFF0000.toInt()
        val blue = 0xFF0000FF.toInt()
        assertEquals(listOf(red, red, blue, 0), pixels(TgaBitmap.decode(rle, false)!!))
        // With the second argument true, the same file comes back with its rows in reverse order.
        assertEquals(listOf(blue, 0, red, red), pixels(TgaBitmap.decode(rle, true)!!))

        // 24-bit, bottom row first (the default): green is stored first, so it is the lower row.
        val plain = file("b.tga") { tgaHeader(2, 1, 2, 24, 0); put(byteArrayOf(0, -1, 0, -1, -1, -1)) }
        assertEquals(listOf(-1, 0xFF00FF00.toInt()), pixels(TgaBitmap.decode(plain, false)!!))

        // Type 1, a colour-mapped image, is not decoded and gives null.
        assertNull(TgaBitmap.decode(file("c.tga") { tgaHeader(1, 1, 1, 8, 0); put(0) }, false))
    }

    @Test
    fun bmpMagentaBecomesTransparent() {
        // 2x1 24-bit BMP: magenta, then white; the row is padded to 8 bytes.
        val bmp = file("a.bmp") {
            // BMP file header: a file size of 62, reserved zero, and pixel data at offset 54.
            put("BM".toByteArray()); putInt(62); putInt(0); putInt(54)
            // Info header of 40 bytes: 2x1, one plane, 24 bits, no compression, 8 bytes of pixel
            // data.
            putInt(40); putInt(2); putInt(1); putShort(1); putShort(24); putInt(0); putInt(8)
            putInt(2835); putInt(2835); putInt(0); putInt(0)
            // BGR 255, 0, 255 is magenta and 255, 255, 255 is white; 6 pixel bytes plus 2 padding
            // bytes make the 4-byte-aligned row.
            put(byteArrayOf(-1, 0, -1, -1, -1, -1, 0, 0))
        }
        assertEquals(listOf(0, -1), pixels(UiBmp.decode(bmp)!!))
    }
}
