/*
 * Writes the shared SPR sheet and hand-built ACT files into a temporary data root, then reads them
 * back through the sprite classes. AvatarRenderer turns sheet images into ARGB bitmaps,
 * NpcSpriteRepository reads frame counts, delays, events and sounds and composes whole frame
 * strips, and CursorSpriteCache feeds the lock-on marker that LockOnFxController returns. Every
 * test reads its files through one RemoteDataStore on the same root, so the paths written here are
 * the paths the repositories look up.
 */
package net.telvetra.client.sprite

import java.io.File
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

    /** v2.5: action 0 one plain frame; action 1 a mirrored frame, then the 32-bit image 2x wide. */
    private val act = le {
        val v = 0x205
        head(v, 2)
        // Action 0 has one frame with no event (-1) and no attach points; its one clip draws
        // indexed image 0 at offset (0, -1) at scale 1.
        putInt(1); frame(v, -1, 0) { clip(v, 0, -1, 0, false, 0, 1f, 1f); 1 }
        putInt(2)
        frame(v, -1, 1) { clip(v, 0, -1, 0, true, 0, 1f, 1f); 1 }
        // The second frame of action 1 fires event 0 and draws image 0 of clip type 1, the sheet's
        // 32-bit images counted from 0, stretched to twice its width.
        frame(v, 0, 0) { clip(v, 0, 0, 0, false, 1, 2f, 1f); 1 }
        // One sound name, "attack.wav" (10 bytes), padded with 30 zero bytes to a 40-byte field.
        putInt(1); put("attack.wav".toByteArray()); put(ByteArray(30))
        // One delay per action: 4 for action 0 and 2 for action 1, which the assertions read back
        // as 100 ms and 50 ms, that is 25 ms per unit.
        putFloat(4f); putFloat(2f)
    }

    private fun write(path: String, bytes: ByteArray) =
        File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    @Test
    fun sheetImagesBecomeArgbWithTheKeyTransparent() {
        write("a.spr", SPR_SHEET)
        val s = SprFile.load(File(root, "a.spr"))
        // The sheet holds one indexed image, so index 1 is its 32-bit image and index 2 is past
        // the end, which gives null.
        assertEquals(1, s.indexedCount)
        val indexed = AvatarRenderer.frameToBitmap(s, 0)!!
        // The packed bytes 1, 0 2, 2 unpack to 1, 0, 0, 2, a zero followed by a count of 2 giving
        // two key pixels; index 0 becomes transparent 0, while 1 and 2 take their palette colours,
        // red and green.
        assertEquals(listOf(0xFFFF0000.toInt(), 0, 0, 0xFF00FF00.toInt()),
            listOf(indexed.getPixel(0, 0), indexed.getPixel(1, 0), indexed.getPixel(0, 1), indexed.getPixel(1, 1)))
        val rgba = AvatarRenderer.frameToBitmap(s, 1)!!
        // The 32-bit image is stored bottom row first, so blue, stored second, lands on the top
        // row.
        assertEquals(0xFF0000FF.toInt(), rgba.getPixel(0, 0))
        assertEquals(0xFFFF0000.toInt(), rgba.getPixel(0, 1))
        assertNull(AvatarRenderer.frameToBitmap(s, 2))
    }

    @Test
    fun npcRepositoryReadsTimingAndComposesStrips() {
        write("sprite/npc/1_etc_01.spr", SPR_SHEET)
        write("sprite/npc/1_etc_01.act", act)
        val repo = NpcSpriteRepository(store)
        // Direction 1 of action 0 is clip 1; beyond the last clip the last one is used.
        val info = repo.actionInfo(46, 0, 1)!!
        assertEquals(2, info.frameCount)
        assertEquals(50f, info.delayMs)
        // The two frames' event fields, in frame order.
        assertArrayEquals(intArrayOf(-1, 0), info.eventIds)
        assertEquals(listOf("attack.wav"), info.sounds)
        assertEquals(2, repo.actionInfo(46, 3, 7)!!.frameCount)
        // Direction 0 of action 0 reads the first action, whose delay of 4 gives 100 ms.
        assertEquals(100f, repo.actionInfo(46, 0, 0)!!.delayMs)

        // Both frames share a 2x3 canvas around the foot point, one row below it.
        val strip = repo.animationStrip(46, 0, 1)!!
        assertEquals(50f, strip.delayMs)
        assertEquals(1f, strip.bodyFootPadPx)
        val (mirrored, wide) = strip.frames
        assertEquals(2 to 3, wide.width to wide.height)
        // The mirrored indexed image swaps each row: [1 0] becomes transparent then red, and [0 2]
        // becomes green then transparent.
        assertEquals(listOf(0, 0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0),
            listOf(mirrored.getPixel(0, 0), mirrored.getPixel(1, 0), mirrored.getPixel(0, 1), mirrored.getPixel(1, 1)))
        assertEquals(listOf(0, 0xFF0000FF.toInt(), 0xFFFF0000.toInt()), (0..2).map { wide.getPixel(1, it) })

        // With maxSize 2 the 2x3 frame is scaled so its longer side fits, giving 1x2.
        val small = repo.animationStrip(46, 0, 1, maxSize = 2)!!.frames[0]
        assertEquals(1 to 2, small.width to small.height)
        // Job 45 has no sprite path, so there is no strip.
        assertNull(repo.animationStrip(45))
    }

    @Test
    fun lockOnMarkerComesFromTheCursorSheet() {
        // A v2.0 file: one scale, no attach points, sounds or delays; action 10 is the marker.
        write("sprite/cursors.spr", SPR_SHEET)
        write("sprite/cursors.act", le {
            // Eleven actions, of which the first ten hold no frames.
            head(0x200, 11)
            repeat(10) { putInt(0) }
            putInt(1); frame(0x200, -1, 0) { clip(0x200, 0, 0, 0, false, 0, 1f, 1f); 1 }
        })
        val cursors = CursorSpriteCache(store)
        // The file carries no delay table, yet the cache reports 100 ms.
        assertEquals(100f, cursors.lockOnDelayMs())
        val fx = LockOnFxController(cursors).apply { focusAid = 5L }
        // The actor returned has id 5, the same as focusAid, and exactly one marker comes back.
        val shown = fx.update(0L, { floatArrayOf(1f, 2f, 3f) }, { null }, { MapActor(5L, 5, 1002, 0, 0) })
        val b = shown.single()
        assertEquals(2 to 2, b.bitmap.width to b.bitmap.height)
        assertEquals(1f, b.bodyFootPadPx)
        assertEquals(124f, b.risePx)
        assertEquals(0xFFFF0000.toInt(), b.bitmap.getPixel(0, 0))
    }
}
