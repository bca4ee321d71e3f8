/*
 * Writes a BMP and a TGA under the UI texture folder of a temporary data root and checks that
 * UiTextureLoader picks the decoder by file extension, hands back the cached bitmap on a repeat
 * load, and returns null for a file that cannot be had.
 */
package net.telvetra.client.ui

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.telvetra.client.Config
import net.telvetra.client.data.RemoteDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiTextureLoaderTest {

    private val root = Files.createTempDirectory("uitex").toFile()
    /**
     * Paths passed to load, such as "item/apple.bmp", resolve under this folder.
     */
    private val ui = File(root, "texture/유저인터페이스")

    /**
     * Unlike the le in SpriteFixtures, this returns the whole buffer, so size must equal the exact
     * file length.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /** 1×1 24-bit BMP of one blue pixel (row padded to 4 bytes). */
    private val bmp = le(58) {
        put('B'.code.toByte()).put('M'.code.toByte()).putInt(58).putInt(0).putInt(54)
        // 40-byte info header for a 1x1, one-plane, 24-bit, uncompressed image with 4 bytes of
        // pixel data.
        putInt(40).putInt(1).putInt(1).putShort(1).putShort(24).putInt(0).putInt(4)
        putInt(0).putInt(0).putInt(0).putInt(0)
        // BGR 255, 0, 0 is blue, followed by one padding byte.
        put(0xFF.toByte()).put(0).put(0).put(0)
    }

    /** 2×1 uncompressed 32-bit TGA. */
    private val tga = le(26) {
        // Type 2 is uncompressed truecolour; descriptor 0x28 gives the top-left origin and 8 alpha
        // bits.
        put(0).put(0).put(2).put(ByteArray(9)).putShort(2).putShort(1).put(32).put(0x28)
        // Each little-endian int is stored as B, G, R, A, so 0xFF00FF00 is opaque green and
        // 0xFFFF0000 is opaque red.
        putInt(0xFF00FF00.toInt()).putInt(0xFFFF0000.toInt())
    }

    @Test
    fun loadsUiArtByExtensionCachesItAndMissesGiveNull() = runBlocking {
        File(ui, "item/apple.bmp").apply { parentFile!!.mkdirs() }.writeBytes(bmp)
        File(ui, "basic_interface/ring.tga").apply { parentFile!!.mkdirs() }.writeBytes(tga)
        val loader = UiTextureLoader(RemoteDataStore(root))

        // The icon name "apple" resolves to item/apple.bmp, as the same instance coming back from
        // load shows.
        val icon = loader.loadItemIcon("apple")!!
        assertEquals(0xFF0000FF.toInt(), icon.getPixel(0, 0))
        assertSame(icon, loader.load("item/apple.bmp"))
        assertEquals(2, loader.load("basic_interface/ring.tga")!!.width)

        // The data store asks the data server for a missing file; point it at a closed local port.
        val saved = Config.dataBaseUrl
        Config.dataBaseUrl = "http://127.0.0.1:9"
        try {
            // The store's fetch to the closed port fails, and load gives null rather than
            // throwing.
            assertNull(loader.load("basic_interface/none.bmp"))
        } finally {
            Config.dataBaseUrl = saved
        }
    }
}
