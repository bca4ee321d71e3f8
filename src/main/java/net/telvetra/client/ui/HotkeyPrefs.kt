package net.telvetra.client.ui

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-character slot layouts, stored as one JSON array string per character under
 * "slots_<charId>".
 */
class HotkeyPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * xNorm and yNorm hold positions normalized to 0..1. The key checks menu first, then emotion,
     * skill and item.
     */
    data class Slot(
        val itemId: Int = 0,           // item id (item slot), else 0
        val skillId: Int = 0,          // skill id (skill slot), else 0
        val skillLevel: Int = 0,       // skill level
        val skillType: Int = 0,        // skill type
        val emotionId: Int = -1,       // emotion id (emotion slot) when >= 0, else -1
        val menuId: String = "",       // overlay menu id (menu slot) when non-empty
        val xNorm: Float,
        val yNorm: Float,
        val scale: Float = 1f,
    ) {
        fun isSkill() = skillId > 0
        // Emotion id 0 is valid, so -1 marks a slot with no emotion.
        fun isEmotion() = emotionId >= 0
        fun isMenu() = menuId.isNotEmpty()
        /** Stable per-shortcut key: the menu, skill, emotion, or item id. */
        val key: Int
            get() = if (isMenu()) menuKey(menuId) else if (isEmotion()) emotionKey(emotionId) else if (isSkill()) skillKey(skillId, skillLevel) else itemId
    }

    /** Persist [slots] for this character. Silently ignores a missing character id. */
    fun save(charId: Long, slots: List<Slot>) {
        // Non-positive ids mean no character, and nothing is written.
        if (charId <= 0) return
        val arr = JSONArray()
        for (s in slots) arr.put(JSONObject()
            .put("itemId", s.itemId).put("skillId", s.skillId)
            .put("skillLevel", s.skillLevel).put("skillType", s.skillType)
            .put("emotionId", s.emotionId).put("menuId", s.menuId)
            .put("xNorm", s.xNorm).put("yNorm", s.yNorm).put("scale", s.scale))
        prefs.edit().putString(keyFor(charId), arr.toString()).apply()
    }

    /**
     * The saved slot layout for this character. Empty list if no char, nothing
     * saved, or malformed data.
     *
     * A character that has never saved a layout inherits the legacy global
     * [LEGACY_KEY] slot data once. The migrated copy is written under this
     * character's key and the global blob removed, so the per-character layout
     * takes over.
     */
    fun load(charId: Long): List<Slot> {
        if (charId <= 0) return emptyList()
        val raw = prefs.getString(keyFor(charId), null)
            ?: migrateLegacyIfNeeded(charId)
            ?: return emptyList()
        return parseSlots(raw)
    }

    /** Copy the legacy global slots into [charId] (once) and drop the global blob. */
    private fun migrateLegacyIfNeeded(charId: Long): String? {
        val legacy = prefs.getString(LEGACY_KEY, null) ?: return null
        // Only the first character loaded without its own layout receives the legacy slots.
        // Removing the key makes every later character start empty.
        prefs.edit().putString(keyFor(charId), legacy).remove(LEGACY_KEY).apply()
        return legacy
    }

    /**
     * Any malformed entry, such as one missing xNorm, empties the whole result, not just that
     * slot.
     */
    private fun parseSlots(raw: String): List<Slot> = runCatching {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val skill = o.optInt("skillId", 0)
                val item  = o.optInt("itemId", 0)
                val emo   = o.optInt("emotionId", -1)
                val menu  = o.optString("menuId", "")
                // Slots bound to nothing are skipped.
                if (skill <= 0 && item <= 0 && emo < 0 && menu.isEmpty()) continue
                // Drop menu shortcuts whose id is no longer a known menu.
                if (menu.isNotEmpty() && menuKey(menu) == 0) continue
                add(Slot(
                    itemId = item,
                    skillId = skill,
                    skillLevel = o.optInt("skillLevel", 1).coerceAtLeast(1),
                    skillType = o.optInt("skillType", 0),
                    emotionId = emo,
                    menuId = menu,
                    xNorm = o.getDouble("xNorm").toFloat().coerceIn(0f, 1f),
                    yNorm = o.getDouble("yNorm").toFloat().coerceIn(0f, 1f),
                    scale = o.optDouble("scale", 1.0).toFloat().coerceIn(0.75f, 2.5f),
                ))
            }
        }
    }.getOrDefault(emptyList())

    companion object {
        private const val PREFS = "telvetra_item_hotkeys"
        private const val LEGACY_KEY = "slots"
        private fun keyFor(charId: Long) = "slots_$charId"
        // A stride of 100 keeps levels 1..99 apart. For example, skill 5 at level 3 gives key
        // -503.
        private const val LEVEL_STRIDE = 100  // per-level ID stride (levels 1..99)

        /** Range of the per-emotion-id block: -(EMOTION_KEY_BASE + emotionId). */
        private const val EMOTION_KEY_BASE = 3_000_000
        /** Range of the per-menu block: -(MENU_KEY_BASE + index). */
        private const val MENU_KEY_BASE = 4_000_000

        /**
         * Overlay menu ids that can be bound to hotkey slots.
         * The ids must keep their order; their index keys slots in prefs.
         */
        val MENU_IDS = listOf("info", "equip", "item", "skill", "guild", "quest", "map",
            "party", "option", "replay", "booking", "market", "compendium", "cash",
            "mail", "attendance", "battle", "discord")
        val EP5_MENU_IDS = listOf("option", "info", "equip", "item", "map", "skill", "friend", "chat")

        /**
         * Hotkey id for a menu slot, or 0 for an unknown menu. Outside EP5, ids
         * found only in [EP5_MENU_IDS] are keyed after the main list's size.
         */
        fun menuKey(menuId: String, ep5: Boolean = false): Int {
            // The index in the chosen list forms the key, so reordering either list changes saved
            // keys.
            val ids = if (ep5) EP5_MENU_IDS else MENU_IDS
            val i = ids.indexOf(menuId)
            if (i < 0) {
                val alt = if (ep5) -1 else EP5_MENU_IDS.indexOf(menuId)
                if (alt < 0) return 0
                return -(MENU_KEY_BASE + MENU_IDS.size + alt)
            }
            // For example, "equip" at index 1 gives -4_000_001.
            return -(MENU_KEY_BASE + i)
        }

        /**
         * Overlay hotkey id for a skill at a given level:
         * -(skillId * LEVEL_STRIDE + level), so each level of a skill gets its
         * own key.
         */
        fun skillKey(skillId: Int, level: Int): Int =
            -(skillId * LEVEL_STRIDE + level.coerceIn(1, LEVEL_STRIDE - 1))

        /** Overlay hotkey id for an emotion slot, in its own range. */
        fun emotionKey(emotionId: Int): Int = -(EMOTION_KEY_BASE + emotionId)
    }
}
