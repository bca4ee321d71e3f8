package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.net.MapLiveState
import net.telvetra.client.world.MapWorld

// The HUD windows the map screen lays out (MainActivityHudLayoutLambda). Each shows what it is
// bound to as text in the HudWindow content area.

/** Mini map: the bound map's name and size; kept hidden while the client options turn it off. */
internal class MiniMapOverlay(context: Context) : HudWindow(context) {
    private var prefsEnabled = true

    /** The bound map, null when none. */
    var mapName: String? = null
        private set

    fun bindMap(mapName: String, world: MapWorld) {
        this.mapName = mapName
        content.text = "$mapName  ${world.gat.width}×${world.gat.height}"
        visibility = if (prefsEnabled) VISIBLE else GONE
    }

    fun clearMap() {
        mapName = null
        clear()
    }

    fun setPrefsEnabled(enabled: Boolean) {
        prefsEnabled = enabled
        visibility = if (enabled && mapName != null) VISIBLE else GONE
    }
}

/** Route guidance window. */
internal class NavigationOverlay(context: Context) : HudWindow(context)

/** Chat log, with the create-chat-room button beside it. */
internal class ChatBoxOverlay(context: Context) : HudWindow(context) {
    private val createChatIcon = ImageView(context).apply { visibility = GONE }

    init {
        column.addView(createChatIcon, 0, LinearLayout.LayoutParams(css(20), css(20)))
    }

    /** The create-chat button shares the chat-room sign's open art; null hides the button. */
    fun setCreateChatIcon(icon: Bitmap?) {
        createChatIcon.setImageBitmap(icon)
        createChatIcon.visibility = if (icon != null) VISIBLE else GONE
    }

    /** Appends a chat or system line below the earlier ones. */
    fun addLine(text: String) {
        if (content.text.isNotEmpty()) content.append("\n")
        content.append(text)
    }
}

/** Item pickup notice. */
internal class ItemObtainOverlay(context: Context) : HudWindow(context) {
    /** Drops the shown notice and hides. */
    fun release() = clearAndHide()
}

/** NPC dialogue window. */
internal class NpcDialogOverlay(context: Context) : HudWindow(context)

/** Item selection list an NPC asks for. */
internal class ItemSelectionOverlay(context: Context) : HudWindow(context)

/** Warp destination menu. */
internal class WarpMenuOverlay(context: Context) : HudWindow(context)

/**
 * Basic info window (name, HP/SP, experience). Its skin art comes from the UI textures and is
 * reloaded when the skin changes, so it takes the loader and a scope.
 */
internal class AdaptiveBasicInfoOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
) : HudWindow(context) {
    fun reloadSkinArt() = loadBackground(textures, scope, SKIN_ART)

    private companion object {
        const val SKIN_ART = "basic_interface/basic_info_bg.bmp"
    }
}

/** Character status window. */
internal class AdaptiveStatusOverlay(context: Context) : HudWindow(context)

/** Inventory window. */
internal class InventoryOverlay(context: Context) : HudWindow(context)

/** Hotkey bar: the current character's saved slot layout, with skill and SP state. */
internal class HotkeyOverlay(context: Context) : HudWindow(context) {
    private val prefs = HotkeyPrefs(context)
    private var store: InventoryStore? = null
    private var skills: List<Int>? = null
    private var live: MapLiveState? = null

    /** The loaded layout of the current character; empty with no character. */
    var slots: List<HotkeyPrefs.Slot> = emptyList()
        private set

    fun setCharacter(charId: Long?) {
        slots = charId?.let(prefs::load).orEmpty()
        refresh()
    }

    /** The inventory the item slots draw from. */
    fun bind(store: InventoryStore?) {
        this.store = store
    }

    /** The learned skills; skill slots of skills not in it are marked unavailable. */
    fun bindSkills(skills: List<Int>?) {
        this.skills = skills
        refresh()
    }

    fun bindStatus(live: MapLiveState?) {
        this.live = live
        refresh()
    }

    private fun refresh() {
        val known = skills.orEmpty()
        val labels = slots.map { s ->
            when {
                s.isMenu() -> s.menuId
                s.isEmotion() -> "emotion ${s.emotionId}"
                s.isSkill() -> "skill ${s.skillId} Lv${s.skillLevel}" + if (s.skillId in known) "" else " (-)"
                else -> "item ${s.itemId}"
            }
        }
        val sp = live?.let { if (it.maxSp >= 0) "\nSP ${it.sp}/${it.maxSp}" else null }.orEmpty()
        content.text = labels.joinToString("  ") + sp
    }
}

/** Battle pad: touch attack buttons with the player's HP and SP. */
internal class BattlePadOverlay(context: Context) : HudWindow(context) {
    fun bindStatus(live: MapLiveState?) {
        content.text = live?.let { "HP ${it.hp}/${it.maxHp}  SP ${it.sp}/${it.maxSp}" }.orEmpty()
    }
}

/** Equipment window. */
internal class EquipmentOverlay(context: Context) : HudWindow(context)

/** Skill tree window: the learned skill ids and the skill points left. */
internal class SkillOverlay(context: Context) : HudWindow(context) {
    /** Label of the passive-skills tab; shown once the EP5 chrome names it. */
    private val passiveTab = TextView(context).apply { visibility = GONE }

    init {
        column.addView(passiveTab)
    }

    private var charId: Long? = null
    private var spLabelTemplate = "Skill Point : %d"
    private var skills: List<Int>? = null
    private var points = 0

    fun bind(skills: List<Int>?, points: Int) {
        this.skills = skills
        this.points = points
        content.text = if (skills == null) "" else
            skills.joinToString(" ") + "\n" + String.format(spLabelTemplate, points)
    }

    /** A new character's tree replaces the old one, so the shown tree is dropped on a change. */
    fun setCharacter(charId: Long?) {
        if (charId == this.charId) return
        this.charId = charId
        bind(null, 0)
    }

    fun applyEp5Chrome(
        textures: UiTextureLoader,
        scope: CoroutineScope,
        title: String,
        spLabelTemplate: String,
        passiveLabel: String,
    ) {
        this.spLabelTemplate = spLabelTemplate
        passiveTab.text = passiveLabel
        passiveTab.visibility = VISIBLE
        applyEp5Chrome(textures, scope, title)
        bind(skills, points)
    }
}

/** Active status effect icons. */
internal class StatusIconsOverlay(context: Context) : HudWindow(context) {
    fun bind(icons: List<Int>?) {
        content.text = icons.orEmpty().joinToString(" ")
    }
}
