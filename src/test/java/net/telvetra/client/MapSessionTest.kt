/*
 * Puts the activity in the map on a StandIn that also serves files built by the test, sends text
 * commands through standIn.game, and checks what the activity shows. inMap puts the files before
 * login, so the sprite fonts, lock-on TGA, map GAT or chat-room BMP are in place before the map is
 * entered. Command results arrive later, so each check waits with waitUntil, and renderer decals
 * appear only after glView.renderFrame is called by hand. views walks the whole view tree to find
 * image views.
 */
package net.telvetra.client

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import net.telvetra.client.sprite.SPR_SHEET
import net.telvetra.client.sprite.fontAct
import net.telvetra.client.world.gatBytes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** In the map on the stand-in: its console commands reach the PvP overlays, the renderer, the map and the signs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapSessionTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set by inMap, which each test here calls first; stop() closes it after the test.
     */
    private lateinit var standIn: StandIn

    @After
    fun stop() = standIn.close()

    /** The stand-in with [files] served, in the map. */
    private fun inMap(vararg files: Pair<String, ByteArray>): MainActivity {
        standIn = StandIn(tmp)
        for ((path, bytes) in files) standIn.put(path, bytes)
        return startAtLogin().apply { enterMap() }
    }

    /**
     * Depth first: the view itself, then each child's subtree in child order; a view that is not a
     * ViewGroup yields only itself.
     */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } }.orEmpty())

    /** A 4x4 white, opaque 32-bit TGA, top row first. */
    private fun tga() = ByteArray(18 + 64) { if (it >= 18) -1 else 0 }.apply {
        // Bytes 18 onward are the 64 pixel bytes, 4x4 pixels at 4 bytes each, all -1, that is
        // 0xFF; these header writes are the only other non-zero bytes.
        this[2] = 2; this[12] = 4; this[14] = 4; this[16] = 32; this[17] = 0x28
    }

    @Test
    fun rankingShowsTheCountTimerAndCircleAndClearsThem() {
        // One act file serves both the rank and the timer font, each paired with SPR_SHEET.
        val font = fontAct(11, 10f)
        val a = inMap(
            "sprite/이펙트/rankfont.spr" to SPR_SHEET, "sprite/이펙트/rankfont.act" to font,
            "sprite/이펙트/timefont.spr" to SPR_SHEET, "sprite/이펙트/timefont.act" to font,
            "texture/effect/lockon128.tga" to tga(),
        )
        // Taken before the PvP command so the later checks watch the same overlay views the
        // commands change.
        val count = a.pvpCountOverlay!!
        val timer = a.pvpTimerOverlay!!
        standIn.game.command("pvp")
        // The rank commands are sent only once the map state is PvP with its counter on.
        waitUntil { a.viewModel.state.value.mapLive!!.mapState.let { it.isPVP && it.showPVPCounter } }

        // rank 2 5 must show the count image and draw one decal while the timer stays hidden; rank
        // 1 5 then shows both overlays and rank 0 0 hides both.
        standIn.game.command("rank 2 5")
        val image = count.getChildAt(0) as ImageView
        waitUntil { count.isShown && image.drawable != null }
        // renderFrame runs inside the wait so a new frame is drawn on each poll before lastDecals
        // is read.
        waitUntil { a.glView.renderFrame(SystemClock.uptimeMillis()); a.glView.lastDecals.isNotEmpty() }
        assertEquals(1, a.glView.lastDecals.size)
        assertTrue(!timer.isShown)
        System.getProperty("map.shots")?.let {
            // One frame's time lets the layout pass place the count before it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            screenshot(a, null, File(it, "pvp-count.png"))
        }

        standIn.game.command("rank 1 5")
        waitUntil { timer.isShown && count.isShown }
        standIn.game.command("rank 0 0")
        waitUntil { !timer.isShown && !count.isShown }
        // A fresh frame after rank 0 0 must draw no decals, so the circle goes away with the
        // overlays.
        a.glView.renderFrame(SystemClock.uptimeMillis())
        assertTrue(a.glView.lastDecals.isEmpty())
    }

    @Test
    fun serverMoveReloadsTheMapScreenOnTheNewMapAndCell() {
        // A 4x4 izlude map with 16 zero cells is served so the move has a map to load; the player
        // starts on prontera.
        val a = inMap("izlude.gat" to gatBytes(4, 4, IntArray(16)))
        assertEquals("prontera", a.loadedMapName)
        // The move must reload the map screen on izlude and place the player on cell (2, 3).
        standIn.game.command("move izlude 2 3")
        waitUntil { a.loadedMapName == "izlude" && a.currentWorld?.mapName == "izlude" }
        assertEquals(2 to 3, a.lastMapCellX to a.lastMapCellY)
        // The new map connection has its own reader.
        standIn.game.command("pvp")
        waitUntil { a.viewModel.state.value.mapLive!!.mapState.isPVP }
    }

    @Test
    fun shopAndChatSignsSurviveNewRoomArtWhoseOpenArtIsTheCreateChatIcon() {
        // A 24-bit 1x1 BMP of one blue pixel, as the UI textures hold it.
        val bmp = ByteArray(58).also { b ->
            fun u32(o: Int, v: Int) = (0..3).forEach { b[o + it] = (v shr (8 * it)).toByte() }
            // u32 stores v little-endian in four bytes from offset o, e.g. u32(2, 58) writes 58,
            // 0, 0, 0 at offsets 2 to 5.
            b[0] = 'B'.code.toByte(); b[1] = 'M'.code.toByte(); u32(2, 58); u32(10, 54); u32(14, 40)
            u32(18, 1); u32(22, 1); b[26] = 1; b[28] = 24; u32(34, 4); b[54] = -1
        }
        // Served under the chat room open path, the BMP becomes the open art of the chat rooms and
        // the chat box icon.
        val a = inMap("texture/유저인터페이스/chat_room_open.bmp" to bmp)
        val shops = a.shopSigns!!
        val rooms = a.chatRooms!!
        // Bitmap of the first shown ImageView in the chat box, or null when none is shown or its
        // drawable is not a BitmapDrawable.
        fun icon() = views(a.chatBox!!).filterIsInstance<ImageView>().firstOrNull { it.isShown }
            ?.let { (it.drawable as? BitmapDrawable)?.bitmap }
        waitUntil { rooms.art?.open != null && icon() != null }
        // The blue pixel read back as 0xFF0000FF shows the icon came from the served BMP.
        assertEquals(0xFF0000FF.toInt(), icon()!!.getPixel(0, 0))

        standIn.game.command("shop 7 Cheap potions")
        // The reply starts with "room "; what is left is the new room's id, used later to close
        // it.
        val room = standIn.game.command("chat 8 Party here").removePrefix("room ")
        waitUntil { shops.entries().isNotEmpty() && rooms.entries().isNotEmpty() }
        assertEquals("Cheap potions", shops.entries().single().title)
        assertEquals(8L to "Party here", rooms.entries().single().let { it.ownerAid to it.title })

        // New art with a 2x2 open bitmap and a null second part is applied to both sign sets while
        // a shop and a room are open.
        val open = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val art = MainActivity.EntityRoomArt(open, null)
        applyShopSignRoomArt(a, art, shops)
        applyChatRoomSignRoomArt(a, art, rooms)
        assertSame(art, shops.art)
        // Both sets keep their entries across the new art, and the icon becomes the new open
        // bitmap itself.
        assertEquals(listOf(7L), shops.entries().map { it.aid })
        assertEquals(listOf(room.toLong()), rooms.entries().map { it.id })
        assertSame(open, icon())

        // The shop is removed by owner 7 and the room by its id; both sets must end empty.
        standIn.game.command("unshop 7")
        standIn.game.command("unchat $room")
        waitUntil { shops.entries().isEmpty() && rooms.entries().isEmpty() }
    }
}
