/*
 * Enters the map through StandIn with extra client files served, then drives the cash shop and HUD
 * by clicks, text lookups and steps of the main looper's clock. The first test runs the shop from
 * browsing to a paid purchase, a refused one, an item card and a reset session. The second resizes
 * the map host and checks HUD bounds, message-table titles and skin reloads.
 */
package net.telvetra.client

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** In the map on the stand-in: the cash shop end to end, and the HUD's layout, EP5 titles and skin reload. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class CashShopHudTest {
    @get:Rule val tmp = TemporaryFolder()
    private var standIn: StandIn? = null

    @After
    fun stop() {
        standIn?.close()
    }

    private fun inMap(files: Map<String, ByteArray>): MainActivity {
        // The files go up before login, so they are on the server when the map loads its data.
        standIn = StandIn(tmp).apply { files.forEach { (path, bytes) -> put(path, bytes) } }
        return startAtLogin().apply { enterMap() }
    }

    /** Shown TextViews under [root] reading exactly [text]. */
    private fun all(root: View, text: String): List<TextView> =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .filterIsInstance<TextView>().filter { it.text.toString() == text && it.isShown }

    /**
     * Five 20 ms steps of the main looper's clock, 100 ms in all, for layout and drawing to
     * settle.
     */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun searchField(v: View): EditText? = (v as? EditText)?.takeIf { it.hint == "Search" }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { searchField(g.getChildAt(it)) } }

    @Test
    fun cashShopOpensBuysRefusesAndShowsTheItemCard() {
        val names = mapOf(12202 to "Battle Manual", 12203 to "Bubble Gum", 607 to "Yggdrasil Berry")
        // For 607 this gives [607] = { identifiedDisplayName = "Yggdrasil Berry",
        // identifiedResourceName = "i607", identifiedDescriptionName = { "Yggdrasil Berry." } }.
        val lua = names.entries.joinToString(",\n", "tbl = {\n", "\n}") { (id, n) ->
            "[$id] = { identifiedDisplayName = \"$n\", identifiedResourceName = \"i$id\", identifiedDescriptionName = { \"$n.\" } }"
        }
        val a = inMap(mapOf("System/itemInfo.lua" to lua.toByteArray()))
        val shop = a.cashShopOverlay!!
        assertTrue(a.cashShopIcon!!.isShown && a.chaosQuickTray!!.isShown)
        System.getProperty("shop.shots")?.let { screenshot(a, null, File(it, "map.png")) }
        a.cashShopIcon!!.performClick()
        // The stand-in sends the three tabs in no fixed order.
        val tabs = listOf("Hot", "Consumables", "New")
        waitUntil { findText(shop, "Cash 1,000  ·  Kafra 200") != null && tabs.all { findText(shop, it) != null } }
        // Each tab is clicked once, loading its list; Battle Manual and a 300 C price are then
        // shown.
        for (tab in tabs) findText(shop, tab)!!.performClick()
        assertNotNull(findText(shop, "Battle Manual"))
        assertNotNull(findText(shop, "300 C"))
        // A query cleared within the search pause does not come back when the pause ends.
        val search = searchField(shop)!!
        search.setText("Berry")
        findText(search.parent as View, "×")!!.performClick()
        // 400 ms outlasts the search pause; the unfiltered list is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNotNull(findText(shop, "Battle Manual"))
        // Every shown Add puts its row in the cart; the shown prices must sum to 600 C.
        all(shop, "Add").forEach { it.performClick() }
        assertNotNull(findText(shop, "Total 600 C"))
        frames()
        System.getProperty("shop.shots")?.let { screenshot(a, null, File(it, "cashshop.png")) }

        // 600 C: the 200 Kafra points go first, the rest is cash; the stand-in answers 600 / 0.
        findText(shop, "Purchase")!!.performClick()
        // The balance is redrawn from the server's answer and the cart is emptied.
        waitUntil { findText(shop, "Cash 600  ·  Kafra 0") != null }
        assertNotNull(findText(shop, "Empty"))
        assertNotNull(findText(shop, "Total 0 C"))

        findText(shop, "Hot")!!.performClick()
        findText(shop, "Add")!!.performClick()
        findText(shop, "Purchase")!!.performClick()
        // 1,500 C against 600 cash and no Kafra is refused with a toast, and the cart keeps its
        // line and total.
        assertEquals("Not enough Cash Points", ShadowToast.getTextOfLatestToast())
        assertNotNull(findText(shop, "×1 Yggdrasil Berry"))
        assertNotNull(findText(shop, "Total 1,500 C"))

        // The name's great-grandparent is taken as the row; a long press there opens the item
        // card.
        assertTrue(findText(shop, "Yggdrasil Berry")!!.let { (it.parent.parent.parent as View).performLongClick() })
        waitUntil { a.itemInfoOverlay!!.isShown }
        assertNotNull(findText(a.itemInfoOverlay!!, "Yggdrasil Berry"))
        // No message table was served, so the inventory keeps its English title.
        waitUntil { a.inventoryOverlay!!.ep5Title.isNotEmpty() }
        assertEquals("Inventory", a.inventoryOverlay!!.ep5Title)

        // Nor does one typed just before the session is reset, in the list fetched afresh.
        search.setText("Berry")
        shop.resetSession()
        a.cashShopIcon!!.performClick()
        waitUntil { tabs.all { findText(shop, it) != null } }
        // Past the search pause, the New tab still lists Battle Manual, so the old query was not
        // applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        findText(shop, "New")!!.performClick()
        assertNotNull(findText(shop, "Battle Manual"))
    }

    @Test
    fun hudFollowsSizeChangesTakesMessageTableTitlesAndReloadsSkinArt() {
        // Line n of the table is entry n, 0 to 120: entry 106 is "Bag", entry 104 is empty and
        // every other reads "Message n"; the inventory takes "Bag" while the equipment window
        // keeps "Equipment".
        val table = (0..120).joinToString("\n", postfix = "\n") { when (it) { 106 -> "Bag#"; 104 -> "#"; else -> "Message $it#" } }
        // A solid 4×4 PNG served under a .bmp name: UiBmp hands the bytes to BitmapFactory, which
        // goes by content, and 0xFF336699 is not the magenta key, so no pixel is cleared.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val a = inMap(mapOf(MainActivity.MSG_TABLE to table.toByteArray(), "texture/유저인터페이스/basic_interface/basic_info_bg.bmp" to png))
        waitUntil { a.inventoryOverlay!!.ep5Title.isNotEmpty() }
        assertEquals("Bag", a.inventoryOverlay!!.ep5Title)
        assertEquals("Equipment", a.equipmentOverlay!!.ep5Title)

        // All are forced visible, so hidden ones are bounds-checked too.
        val hud = listOf(
            a.miniMap, a.navigationOverlay, a.chatBox, a.glView, a.itemObtain, a.npcDialogOverlay, a.itemSelection,
            a.itemInfoOverlay, a.warpMenu, a.basicInfo, a.statusOverlay, a.inventoryOverlay, a.hotkeyOverlay,
            a.battlePadOverlay, a.equipmentOverlay, a.skillOverlay, a.statusIconsOverlay,
        ).map { it!! }
        hud.forEach { it.visibility = View.VISIBLE }
        var reported = 0f to 0f
        val layout = a.glView.hudLayout!!
        // Wraps the layout hook to record the width and height it is given, then passes the call
        // on.
        a.glView.hudLayout = { w, h, light -> reported = w to h; layout(w, h, light) }
        val d = a.resources.displayMetrics.density
        // Smaller, then back to the whole screen: the HUD follows both ways.
        for (params in listOf(LinearLayout.LayoutParams(400, 250), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))) {
            // First a fixed 400×250 px, then the full remaining height by weight.
            a.mapHost.layoutParams = params
            frames()
            // The reported size is in dp: the host's pixels divided by density, so the bounds
            // check below scales it back to px.
            assertEquals(a.mapHost.width / d to a.mapHost.height / d, reported)
            for (v in hud) {
                assertTrue("$v at ${v.left},${v.top},${v.right},${v.bottom} outside $reported",
                    v.left >= 0 && v.top >= 0 && v.right <= reported.first * d && v.bottom <= reported.second * d)
            }
        }

        waitUntil { a.basicInfo!!.background is BitmapDrawable }
        for (loggedIn in listOf(false, true)) {
            a.basicInfo!!.background = null
            // Clearing the background and reapplying the overrides must load the art again, logged
            // in or not.
            a.updateSkinOverrides(blockMapGl = false, loggedIn = loggedIn)
            waitUntil { a.basicInfo!!.background is BitmapDrawable }
        }
    }
}
