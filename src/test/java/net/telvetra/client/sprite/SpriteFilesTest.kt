package net.telvetra.client.sprite

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.model.MapActor
import net.telvetra.client.render.LockOnFxController
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpriteFilesTest {
    private val root = Files.createTempDirectory("data").toFile()
    private val store = RemoteDataStore(root)

    private fun le(fill: ByteBuffer.() -> Unit): ByteArray {
        val b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN).apply(fill)
        return b.array().copyOf(b.position())
    }

    /**
     * v2.1 sheet: indexed 2x2 [1 0 / 0 2] run-length packed, a 32-bit 1x2 image stored bottom
     * row first as A,B,G,R (red bottom, blue top), palette 0 magenta, 1 red, 2 green.
     */
    private val spr = le {
        put("SP".toByteArray()); putShort(0x201); putShort(1); putShort(1)
        putShort(2); putShort(2); putShort(4); put(byteArrayOf(1, 0, 2, 2))
        putShort(1); putShort(2); put(byteArrayOf(-1, 0, 0, -1, -1, -1, 0, 0))
        val pal = ByteArray(1024)
        pal[0] = -1; pal[2] = -1; pal[4] = -1; pal[9] = -1
        put(pal)
    }

    private fun ByteBuffer.clip(v: Int, x: Int, y: Int, no: Int, mirror: Boolean, type: Int, sx: Float, sy: Float) {
        putInt(x); putInt(y); putInt(no); putInt(if (mirror) 1 else 0)
        putInt(-1); putFloat(sx); if (v >= 0x204) putFloat(sy)
        putInt(0); putInt(type); if (v >= 0x205) { putInt(0); putInt(0) }
    }

    private fun ByteBuffer.frame(v: Int, event: Int, attach: Int, clips: ByteBuffer.() -> Int) {
        put(ByteArray(32))
        val at = position(); putInt(0)
        putInt(at, clips())
        putInt(event)
        if (v >= 0x203) { putInt(attach); put(ByteArray(16 * attach)) }
    }

    private fun ByteBuffer.head(v: Int, actions: Int) {
        put("AC".toByteArray()); putShort(v.toShort()); putShort(actions.toShort()); put(ByteArray(10))
    }

    /** v2.5: action 0 one plain frame; action 1 a mirrored frame, then the 32-bit image 2x wide. */
    private val act = le {
        val v = 0x205
        head(v, 2)
        putInt(1); frame(v, -1, 0) { clip(v, 0, -1, 0, false, 0, 1f, 1f); 1 }
        putInt(2)
        frame(v, -1, 1) { clip(v, 0, -1, 0, true, 0, 1f, 1f); 1 }
        frame(v, 0, 0) { clip(v, 0, 0, 0, false, 1, 2f, 1f); 1 }
        putInt(1); put("attack.wav".toByteArray()); put(ByteArray(30))
        putFloat(4f); putFloat(2f)
    }

    private fun write(path: String, bytes: ByteArray) =
        File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    @Test
    fun sheetImagesBecomeArgbWithTheKeyTransparent() {
        write("a.spr", spr)
        val s = SprFile.load(File(root, "a.spr"))
        assertEquals(1, s.indexedCount)
        val indexed = AvatarRenderer.frameToBitmap(s, 0)!!
        assertEquals(listOf(0xFFFF0000.toInt(), 0, 0, 0xFF00FF00.toInt()),
            listOf(indexed.getPixel(0, 0), indexed.getPixel(1, 0), indexed.getPixel(0, 1), indexed.getPixel(1, 1)))
        val rgba = AvatarRenderer.frameToBitmap(s, 1)!!
        assertEquals(0xFF0000FF.toInt(), rgba.getPixel(0, 0))
        assertEquals(0xFFFF0000.toInt(), rgba.getPixel(0, 1))
        assertNull(AvatarRenderer.frameToBitmap(s, 2))
    }

    @Test
    fun npcRepositoryReadsTimingAndComposesStrips() {
        write("sprite/npc/1_etc_01.spr", spr)
        write("sprite/npc/1_etc_01.act", act)
        val repo = NpcSpriteRepository(store)
        // Direction 1 of action 0 is clip 1; beyond the last clip the last one is used.
        val info = repo.actionInfo(46, 0, 1)!!
        assertEquals(2, info.frameCount)
        assertEquals(50f, info.delayMs)
        assertArrayEquals(intArrayOf(-1, 0), info.eventIds)
        assertEquals(listOf("attack.wav"), info.sounds)
        assertEquals(2, repo.actionInfo(46, 3, 7)!!.frameCount)
        assertEquals(100f, repo.actionInfo(46, 0, 0)!!.delayMs)

        // Both frames share a 2x3 canvas around the foot point, one row below it.
        val strip = repo.animationStrip(46, 0, 1)!!
        assertEquals(50f, strip.delayMs)
        assertEquals(1f, strip.bodyFootPadPx)
        val (mirrored, wide) = strip.frames
        assertEquals(2 to 3, wide.width to wide.height)
        assertEquals(listOf(0, 0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0),
            listOf(mirrored.getPixel(0, 0), mirrored.getPixel(1, 0), mirrored.getPixel(0, 1), mirrored.getPixel(1, 1)))
        assertEquals(listOf(0, 0xFF0000FF.toInt(), 0xFFFF0000.toInt()), (0..2).map { wide.getPixel(1, it) })

        val small = repo.animationStrip(46, 0, 1, maxSize = 2)!!.frames[0]
        assertEquals(1 to 2, small.width to small.height)
        assertNull(repo.animationStrip(45))
    }

    @Test
    fun lockOnMarkerComesFromTheCursorSheet() {
        // A v2.0 file: one scale, no attach points, sounds or delays; action 10 is the marker.
        write("sprite/cursors.spr", spr)
        write("sprite/cursors.act", le {
            head(0x200, 11)
            repeat(10) { putInt(0) }
            putInt(1); frame(0x200, -1, 0) { clip(0x200, 0, 0, 0, false, 0, 1f, 1f); 1 }
        })
        val cursors = CursorSpriteCache(store)
        assertEquals(100f, cursors.lockOnDelayMs())
        val fx = LockOnFxController(cursors).apply { focusAid = 5L }
        val shown = fx.update(0L, { floatArrayOf(1f, 2f, 3f) }, { null }, { MapActor(5L, 5, 1002, 0, 0) })
        val b = shown.single()
        assertEquals(2 to 2, b.bitmap.width to b.bitmap.height)
        assertEquals(1f, b.bodyFootPadPx)
        assertEquals(124f, b.risePx)
        assertEquals(0xFFFF0000.toInt(), b.bitmap.getPixel(0, 0))
    }
}
