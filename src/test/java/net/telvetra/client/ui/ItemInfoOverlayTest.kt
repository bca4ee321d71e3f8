/*
 * Builds an ItemInfoOverlay over a temporary data root that holds a two-item table. It shows item
 * 512, then checks that the description has its colour codes stripped and its item link turned
 * into a clickable span, and that clicking the span replaces the card with the linked item. The
 * main looper is idled after each call so that work queued on it runs before the assertions.
 */
package net.telvetra.client.ui

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import net.telvetra.client.Config
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.ItemInfoRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ItemInfoOverlayTest {

    /**
     * Config.dataBaseUrl is global, so its value is kept here for tearDown to restore.
     */
    private val savedUrl = Config.dataBaseUrl
    /**
     * The overlay gets a scope with its own Job, and tearDown cancels it so no load outlives the
     * test.
     */
    private val scope = CoroutineScope(Job())

    @After
    fun tearDown() {
        scope.cancel()
        Config.dataBaseUrl = savedUrl
    }

    private fun texts(root: View, text: String) =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.map { it as TextView }

    @Test
    fun showItemIdFillsTheCardAndAnItemLinkShowsTheLinkedItem() {
        // No art is present; its fetches go to a closed local port.
        Config.dataBaseUrl = "http://127.0.0.1:9"
        val root = Files.createTempDirectory("iteminfo").toFile()
        File(root, "System").mkdirs()
        File(root, "System/itemInfo.lua").writeText(
            """
            tbl = {
              [512] = { identifiedDisplayName = "Apple", identifiedResourceName = "apple",
                identifiedDescriptionName = { "A ^FF0000red^000000 fruit.", "Goes with <ITEMLINK>Nut<INFO>513</INFO></ITEMLINK>" },
                slotCount = 0 },
              [513] = { identifiedDisplayName = "Nut", identifiedResourceName = "nut",
                identifiedDescriptionName = { "Hard." }, slotCount = 2 },
            }
            """.trimIndent(),
        )
        val store = RemoteDataStore(root)
        // The texture loader and the item repository read the same store.
        val overlay = ItemInfoOverlay(RuntimeEnvironment.getApplication(), UiTextureLoader(store), ItemInfoRepository(store), scope)

        overlay.showItemId(512)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        // single also asserts that exactly one view holds the description.
        val desc = texts(overlay, "fruit").single()
        // The ^FF0000 and ^000000 codes are removed, the link shows only its label "Nut" with the
        // INFO part hidden, and the two description lines are joined by a newline.
        assertEquals("A red fruit.\nGoes with Nut", desc.text.toString())

        // The one clickable span in the description is the "Nut" link.
        val link = (desc.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(desc)
        shadowOf(Looper.getMainLooper()).idle()
        // The title carries the linked item's slot count, and its description replaces the old one.
        assertEquals(1, texts(overlay, "Nut [2]").size)
        assertEquals(1, texts(overlay, "Hard.").size)
        // No view shows the old description any more.
        assertTrue(texts(overlay, "fruit").isEmpty())
    }
}
