/*
 * Drives CharSelectPanel inside a Robolectric activity. Rosters go in through setCharacters, slot
 * views are found by their content description or text, and clicks on them are checked against the
 * onCreate and onStart callbacks and the current selection. The lobby-error test shows that
 * consumeLobbyError depends on whether the panel is attached and visible.
 */
package net.telvetra.client.ui

import android.app.Activity
import android.view.View
import net.telvetra.client.model.CharacterInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CharSelectPanelTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val panel = CharSelectPanel(activity)
    private val ann = CharacterInfo(1, "Ann", 0, 0, 10, "prontera.gat")
    private val bo = CharacterInfo(2, "Bo", 3, 4001, 99, "geffen.gat")

    /**
     * The default flag searches content descriptions, which is how slot labels such as "Create"
     * and "Locked" are found; the Start button is found by its text instead.
     */
    private fun views(text: String, flag: Int = View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) =
        ArrayList<View>().also { panel.findViewsWithText(it, text, flag) }

    @Test
    fun slotsSplitIntoCharactersEmptyAndLockedAndStartTheSelectedOne() {
        val created = mutableListOf<Int>()
        val started = mutableListOf<CharacterInfo>()
        panel.onCreate = { created += it }
        panel.onStart = { started += it }
        panel.setCharacters(listOf(bo, ann), null, 4)

        // Slots 0..3 are open (two hold characters), 4..8 are locked.
        assertEquals(2, views("Create").size)
        assertEquals(5, views("Locked").size)
        // Ann is selected even though bo comes first in the list and no created slot is given.
        assertEquals(ann, panel.selectedCharacter())
        views("Create").first().performClick()
        // onCreate receives 1, the index of the first empty open slot, not a position in the
        // roster list.
        assertEquals(listOf(1), created)

        views("Bo").single().performClick()
        // A repeated emit with the same roster keeps the user's pick; a created slot takes over.
        panel.setCharacters(listOf(bo, ann), null, 4)
        assertEquals(bo, panel.selectedCharacter())
        panel.setCharacters(listOf(bo, ann), 0, 4)
        views("Start", View.FIND_VIEWS_WITH_TEXT).single().performClick()
        // Start reports the character selected at the moment of the click, which the created slot
        // 0 has just made ann.
        assertEquals(listOf(ann), started)
    }

    @Test
    fun lobbyErrorIsTakenOnlyWhileShown() {
        // The panel is not yet attached to the activity, so the error is refused and left for the
        // caller.
        assertFalse(panel.consumeLobbyError("Name taken"))
        activity.setContentView(panel)
        assertTrue(panel.consumeLobbyError("Name taken"))
        assertEquals(View.VISIBLE, views("Name taken", View.FIND_VIEWS_WITH_TEXT).single().visibility)
        // Once hidden with GONE, the panel refuses errors again.
        panel.visibility = View.GONE
        assertFalse(panel.consumeLobbyError("again"))
    }
}
