package net.telvetra.client.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HotkeyOverlayTest {

    @Test
    fun setCharacterLoadsThatCharactersSavedLayout() {
        val context = RuntimeEnvironment.getApplication()
        // Loading raises the level to at least 1, so the saved slots carry level 1.
        val saved = listOf(
            HotkeyPrefs.Slot(itemId = 501, skillLevel = 1, xNorm = 0.1f, yNorm = 0.2f),
            HotkeyPrefs.Slot(menuId = "equip", skillLevel = 1, xNorm = 0.5f, yNorm = 0.5f),
        )
        HotkeyPrefs(context).save(7L, saved)
        val overlay = HotkeyOverlay(context)

        overlay.setCharacter(7L)
        assertEquals(saved, overlay.slots)
        overlay.setCharacter(8L)
        assertEquals(emptyList<HotkeyPrefs.Slot>(), overlay.slots)
        overlay.setCharacter(null)
        assertEquals(emptyList<HotkeyPrefs.Slot>(), overlay.slots)
    }

    @Test
    fun everyMenuKeepsAKeyOfItsOwnOutsideEp5() {
        // The EP5-only menus (friend, chat) are keyed after the main list, clear of mail and attendance.
        val ids = (HotkeyPrefs.MENU_IDS + HotkeyPrefs.EP5_MENU_IDS).distinct()
        assertEquals(ids.size, ids.map { HotkeyPrefs.Slot(menuId = it, xNorm = 0f, yNorm = 0f).key }.toSet().size)
    }
}
