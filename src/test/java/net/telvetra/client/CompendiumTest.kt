package net.telvetra.client

import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import net.telvetra.client.data.NAVI_DIR
import net.telvetra.client.data.NAVI_MOB_LUA
import net.telvetra.client.sprite.ITEM_INFO_LUA
import net.telvetra.client.ui.CompendiumOverlay
import net.telvetra.client.ui.DroppedRowDivider
import net.telvetra.client.ui.SpawnRowDivider
import net.telvetra.client.world.RoReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The compendium opened from the quick tray in the map, over tables served by the file server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class CompendiumTest {
    @get:Rule val tmp = TemporaryFolder()
    private var standIn: StandIn? = null

    @After
    fun stop() {
        standIn?.close()
    }

    private val mobsJson = """{"mobs": {
        "1002": {"n": "Poring", "lv": 1, "hp": 50, "atk": [7, 10], "exp": [2, 1], "ele": "Water",
                 "drops": [[1201, 1500], [4001, 1]], "spawns": [["prt_fild08", 70], ["pay_fild01", 20]]},
        "1031": {"n": "Poporing", "lv": 14, "hp": 344, "drops": [[1201, 250]], "spawns": [["prt_fild08", 5]]}},
      "droppedBy": {"1201": [[1002, 1500], [1031, 250]], "4001": [[1002, 1]]}}"""

    /** The row (label, value) whose label is [label]. */
    private fun row(root: View, label: String) = findText(root, label)!!.parent as LinearLayout

    private fun valueOf(row: LinearLayout) = (row.getChildAt(1) as TextView).text.toString()

    private fun labels(host: ViewGroup) =
        (0 until host.childCount).map { ((host.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() }

    private fun debounce(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Taps [v], [dx] from its left, through the window as a finger does: whatever lies over it gets the tap. */
    private fun tap(activity: MainActivity, v: View, dx: Float = v.width / 2f) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(0, 0, action, at[0] + dx, at[1] + v.height / 2f, 0)
            activity.window.decorView.dispatchTouchEvent(event)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The title, switches, ×, search field, list and detail pane are seen whole: cut by neither panel nor screen. */
    private fun assertWhole(c: CompendiumOverlay) {
        val parts = listOf("Compendium", "Mobs", "Items", "×").map { findText(c, it)!! } +
            listOf(c.searchInput, c.listHost.parent as View, c.detailHost.parent as View)
        for (v in parts) {
            assertTrue(Rect().let { v.getGlobalVisibleRect(it) && it.width() == v.width && it.height() == v.height })
        }
    }

    private fun fromTray(activity: MainActivity) {
        val tray = activity.chaosQuickTray!!
        waitUntil { tray.isShown }
        (findText(tray, "Show Button")!!.parent as View).performClick()
        (findText(tray, "Compendium")!!.parent as View).performClick()
    }

    /** Enters the map on the stand-in with the compendium's tables served, and opens it from the tray. */
    private fun openCompendium(): MainActivity {
        val stand = StandIn(tmp).also { standIn = it }
        stand.put("$NAVI_DIR/navi_mob_krpri.lub", NAVI_MOB_LUA.toByteArray())
        stand.put("compendium/mobs.json", mobsJson.toByteArray())
        stand.put("System/itemInfo.lua", ITEM_INFO_LUA.toByteArray(RoReader.CP949))
        val activity = startAtLogin()
        activity.enterMap()
        fromTray(activity)
        val c = activity.compendiumOverlay!!
        // Opening with an empty query lists the first mobs by name, counted as listed.
        waitUntil { c.isShown && c.listHost.childCount == 3 }
        assertWhole(c)
        return activity
    }

    /** Opens the Knife's card from its item row, which lists its droppers in the detail pane. */
    private fun showKnife(activity: MainActivity) {
        val c = activity.compendiumOverlay!!
        row(c.listHost, "Knife").performClick()
        val card = activity.itemInfoOverlay!!
        waitUntil { findText(c.detailHost, "Dropped by") != null && findText(card, "Knife [3]") != null }
    }

    /** Taps a dropper at the start of its name, where a card reaching over the pane would lie. */
    private fun tapDropper(activity: MainActivity) {
        val c = activity.compendiumOverlay!!
        tap(activity, findText(c.detailHost, "Poporing")!!, dx = 1f)
        waitUntil { findText(c.detailHost, "Poporing (Lv 14)") != null }
        assertTrue(activity.itemInfoOverlay!!.isShown)
    }

    @Test
    fun searchesMobsAndItemsAndWalksFromDropsToDroppers() {
        val activity = openCompendium()
        val c = activity.compendiumOverlay!!
        // Modal: the HUD's cash-shop icon lies under it and gets no tap.
        tap(activity, activity.cashShopIcon!!)
        assertFalse(activity.cashShopOverlay!!.isShown)
        assertEquals(listOf("Fabre", "Poporing", "Poring"), labels(c.listHost))
        assertEquals("3 mobs", c.countLabel.text.toString())
        assertEquals("#1002", valueOf(row(c.listHost, "Poring")))

        var added = 0
        c.listHost.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) { added++ }
            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })
        for (q in listOf("p", "po", "por")) c.searchInput.setText(q)
        debounce(200)
        assertEquals(0, added)
        debounce(100)
        waitUntil { added > 0 }
        // One reload, for the last edit only; the count is all unique mobs, not the matches.
        assertEquals(listOf("Poporing", "Poring"), labels(c.listHost))
        assertEquals(2, added)
        assertEquals("3 mobs", c.countLabel.text.toString())
        c.searchInput.setText("")
        debounce()
        waitUntil { c.listHost.childCount == 3 }

        row(c.listHost, "Poring").performClick()
        waitUntil { findText(c.detailHost, "Poring (Lv 1)") != null }
        assertEquals("15%", valueOf(row(c.detailHost, "Knife")))
        assertEquals("0.01%", valueOf(row(c.detailHost, "Poring Card")))
        assertNotNull(findText(c.detailHost, "Spawns (90)"))
        val spawn = row(c.detailHost, "prt_fild08")
        assertEquals("×70", valueOf(spawn))
        assertTrue(spawn.background is SpawnRowDivider)
        assertEquals("×20", valueOf(row(c.detailHost, "pay_fild01")))
        System.getProperty("compendium.shots")?.let { screenshot(activity, null, File(it, "mob.png")) }

        c.itemsButton.performClick()
        waitUntil { c.countLabel.text.toString() == "2 items" }
        c.searchInput.setText("kni")
        debounce()
        waitUntil { c.listHost.childCount == 1 }
        assertEquals("#1201", valueOf(row(c.listHost, "Knife")))
        assertEquals("1 items", c.countLabel.text.toString())

        showKnife(activity)
        val dropper = row(c.detailHost, "Poporing")
        assertEquals("2.5%", valueOf(dropper))
        assertTrue(dropper.background is DroppedRowDivider)
        assertEquals("15%", valueOf(row(c.detailHost, "Poring")))
        System.getProperty("compendium.shots")?.let { screenshot(activity, null, File(it, "item.png")) }

        tapDropper(activity)
        assertEquals("2.5%", valueOf(row(c.detailHost, "Knife")))

        // The × closes the window; the tray opens it again whole.
        tap(activity, findText(c, "×")!!)
        assertFalse(c.isShown)
        fromTray(activity)
        waitUntil { c.isShown }
        assertWhole(c)
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp-port")
    fun fitsAnUprightPhoneWithTheCardOffTheDroppers() {
        val activity = openCompendium()
        activity.compendiumOverlay!!.itemsButton.performClick()
        waitUntil { activity.compendiumOverlay!!.listHost.childCount == 2 }
        System.getProperty("compendium.shots")?.let { screenshot(activity, null, File(it, "upright.png")) }
        showKnife(activity)
        tapDropper(activity)
    }
}
