package net.telvetra.client

import android.content.SharedPreferences

/** Which windows use the EP5 look; the NPC store and guild windows keep the classic one. */
object ClientUi {
    const val useEp5NpcStore = false
    const val useEp5Guild = false
}

/** The player's client options, kept in preferences. */
class ClientOptionPrefs(private val prefs: SharedPreferences) {
    val minimapEnabled: Boolean get() = prefs.getBoolean("minimap", true)
}
