package net.telvetra.client.sprite

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpriteRulesTest {
    @Test
    fun spritePathsFollowJobRanges() {
        assertEquals("sprite/npc/1_m_01.act", NpcSprites.actPath(47))
        // Unknown ids take their range's default stem; invisible ids and ids with no stem get none.
        assertEquals("sprite/npc/1_etc_01.spr", NpcSprites.sprPath(500))
        assertEquals("sprite/몬스터/poring.spr", NpcSprites.sprPath(1500))
        assertEquals("sprite/homun/lif.spr", NpcSprites.sprPath(6001))
        assertEquals("1_ETC_01", NpcSprites.stem(46))
        for (id in listOf(45, 111, 139, 4001, 7000)) assertNull(NpcSprites.sprPath(id))
    }

    @Test
    fun mountedJobOnlyWhileRiding() {
        val peco = 0x20
        assertEquals(13, MountTable.displayJob(7, peco))
        assertEquals(7, MountTable.displayJob(7, 0))
        assertEquals(13, MountTable.displayJob(13, peco))
        assertEquals(99, MountTable.displayJob(99, peco))
    }

    @Test
    fun paperdollPinsTheFootLineAndPairsTheFalcon() {
        // 10x20 figure with 4 px below the foot: scale min(40*0.92/16, 38/20) = 1.9 gives 19x38,
        // feet 7.6 px above the slot bottom, top at 2, left at 10.5.
        val src = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val slot = PaperdollFit.toSlot(src, footPadPx = 4f, slotW = 40, slotH = 40)
        assertEquals(Color.RED, slot.getPixel(20, 20))
        assertEquals(0, slot.getPixel(5, 20))
        assertEquals(0, slot.getPixel(20, 1))
        assertEquals(Color.RED, slot.getPixel(20, 39 - 8))

        val body = Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val falcon = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        assertEquals(body to 5f, PaperdollFit.withFalcon(body, 5f, null))
        val (pair, foot) = PaperdollFit.withFalcon(body, 5f, falcon)
        // Widened by 40% of the falcon (12 px); the falcon perches at y 10 left of the body.
        assertEquals(32 to 100, pair.width to pair.height)
        assertEquals(5f, foot)
        assertEquals(Color.GREEN, pair.getPixel(5, 20))
        assertEquals(0, pair.getPixel(5, 5))
        assertEquals(Color.BLUE, pair.getPixel(20, 5))
    }
}
