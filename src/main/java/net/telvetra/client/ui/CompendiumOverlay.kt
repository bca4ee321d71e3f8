package net.telvetra.client.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.data.MobCompendiumRepository
import net.telvetra.client.data.MobCompendiumRepository.Companion.formatRate
import net.telvetra.client.data.NavigationRepository
import net.telvetra.client.sprite.ItemInfoRepository

/**
 * Compendium window: a searchable side list of mobs or items, and a detail pane with a mob's
 * stats, drops and spawn maps, or the mobs that drop an item (whose item card opens beside it).
 * Like the cash shop, it is modal and takes a portrait or a landscape width.
 */
class CompendiumOverlay(
    context: Context,
    val navigation: NavigationRepository,
    val itemInfo: ItemInfoRepository,
    private val mobs: MobCompendiumRepository,
    private val scope: CoroutineScope,
    private val onShowItemId: (Int) -> Unit,
) : FrameLayout(context) {

    private companion object {
        const val COLOR_PANEL = 0xF0121820.toInt()
        const val COLOR_BORDER = 0xFF3A4555.toInt()
        const val COLOR_TITLE = 0xFFE6C35A.toInt()
        const val COLOR_TEXT = 0xFFF0F2F5.toInt()
        const val COLOR_MUTED = 0xFF8A94A3.toInt()
        const val COLOR_CHIP = 0xFF2A3340.toInt()
        const val COLOR_ACCENT = 0xFF3A6A9A.toInt()
        const val COLOR_INPUT = 0xFF1E2630.toInt()
        const val PANEL_W_PORTRAIT = 340
        const val PANEL_W_LANDSCAPE = 520
        const val BODY_H = 260
        const val LIST_W = 180
        /** An empty item query matches the whole table; only this many rows are built. */
        const val MAX_ITEM_ROWS = 500
    }

    private val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    private var itemsMode = false
    /** The pending (debounced) reload, cancelled by the next edit or mode switch. */
    private var reloadJob: Job? = null

    private fun css(v: Int) = RoWindowChrome.css(context, v)

    private fun text(size: Int, color: Int = COLOR_TEXT, bold: Boolean = false, s: String = "") =
        TextView(context).apply {
            text = s
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(size).toFloat())
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    private fun rounded(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = css(4).toFloat() }

    internal val searchInput = EditText(context).apply {
        hint = "Search"
        setTextColor(COLOR_TEXT)
        setHintTextColor(COLOR_MUTED)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
        inputType = InputType.TYPE_CLASS_TEXT
        setSingleLine(true)
        setPadding(css(6), css(4), css(6), css(4))
        background = rounded(COLOR_INPUT)
    }

    internal val mobsButton = modeButton("Mobs", items = false)
    internal val itemsButton = modeButton("Items", items = true)
    internal val countLabel = text(9, COLOR_MUTED)

    /** Side list rows: mobs (name, level) or items (name, id). */
    internal val listHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /** Detail pane: a mob's stats, drops and spawns, or an item's droppers. */
    internal val detailHost = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(6), css(2), css(6), css(4))
    }

    private fun modeButton(label: String, items: Boolean) = text(10, s = label, bold = true).apply {
        gravity = Gravity.CENTER
        setPadding(css(10), css(3), css(10), css(3))
        setOnClickListener {
            if (itemsMode == items) return@setOnClickListener
            itemsMode = items
            paintModes()
            detailHost.removeAllViews()
            reload(immediate = true)
        }
    }

    private fun paintModes() {
        mobsButton.background = rounded(if (itemsMode) COLOR_CHIP else COLOR_ACCENT)
        itemsButton.background = rounded(if (itemsMode) COLOR_ACCENT else COLOR_CHIP)
    }

    init {
        visibility = GONE
        isClickable = true
        setBackgroundColor(0x66000000)
        val wrap = LinearLayout.LayoutParams.WRAP_CONTENT
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(css(8), css(6), css(4), css(4))
            addView(text(13, COLOR_TITLE, bold = true, s = "Compendium"), LinearLayout.LayoutParams(0, wrap, 1f))
            addView(text(18, COLOR_MUTED, s = "×").apply {
                setPadding(css(8), css(2), css(8), css(2))
                setOnClickListener { reloadJob?.cancel(); this@CompendiumOverlay.visibility = GONE }
            })
        }
        val modes = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(css(8), 0, css(8), css(4))
            addView(mobsButton)
            addView(itemsButton, LinearLayout.LayoutParams(wrap, wrap).apply { marginStart = css(4) })
            addView(countLabel, LinearLayout.LayoutParams(0, wrap, 1f).apply { marginStart = css(8) })
            addView(searchInput, LinearLayout.LayoutParams(css(160), wrap))
        }
        val body = LinearLayout(context).apply {
            setPadding(css(6), 0, css(6), css(8))
            addView(ScrollView(context).apply { addView(listHost) }, LinearLayout.LayoutParams(css(LIST_W), css(BODY_H)))
            addView(
                ScrollView(context).apply { addView(detailHost); background = rounded(COLOR_INPUT) },
                LinearLayout.LayoutParams(0, css(BODY_H), 1f).apply { marginStart = css(6) },
            )
        }
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(COLOR_PANEL).apply { setStroke(css(1), COLOR_BORDER) }
            addView(header)
            addView(modes)
            addView(body)
        }
        // In landscape the panel keeps to the right, leaving room for the item card over the side list.
        val gravity = if (landscape) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.CENTER
        val panelW = css(if (landscape) PANEL_W_LANDSCAPE else PANEL_W_PORTRAIT)
        addView(panel, LayoutParams(panelW, LayoutParams.WRAP_CONTENT, gravity))
        paintModes()
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = reload(immediate = false)
        })
    }

    /** Shows the window above the map HUD, as the open cash shop is, and fills the list at once. */
    fun open() {
        visibility = VISIBLE
        elevation = css(36).toFloat()
        bringToFront()
        reload(immediate = true)
    }

    /**
     * Moves the item [card], which opens centred over the map, off the detail pane so that the
     * droppers listed there stay readable and tappable: over the side list in landscape, above the
     * panel upright.
     */
    internal fun placeBeside(card: View) {
        val paneLeft = Rect().also { offsetDescendantRectToMyCoords(detailHost, it) }.left
        card.translationX = if (landscape) paneLeft / 2f - width / 2f else 0f
        card.translationY = if (landscape) 0f else getChildAt(0).top / 2f - height / 2f
    }

    // Only the latest request may apply: a burst of edits reloads once, after the last one.
    private fun reload(immediate: Boolean) {
        reloadJob?.cancel()
        reloadJob = scope.launch { scheduleReload(immediate) }
    }

    /** Refills the side list from the search field in the current mode. */
    internal suspend fun reloadFiltered() {
        val q = searchInput.text.toString().trim()
        if (itemsMode) {
            val rows = withContext(Dispatchers.IO) { searchRowsForReload(q) }
            listHost.removeAllViews()
            countLabel.text = "${rows.size} items"
            for (e in rows.take(MAX_ITEM_ROWS)) {
                listHost.addView(row(e.name, "#${e.itemId}", null) { showItem(e.itemId) })
            }
        } else {
            val (list, count) = withContext(Dispatchers.IO) { searchMobsForReload(q) }
            listHost.removeAllViews()
            countLabel.text = "$count mobs"
            // The navigation row's id is the full mob id column; classId is only its sprite part.
            // Its `level` holds the Navi_Mob race index, not a level, so the row shows the id.
            for (m in list) listHost.addView(row(m.name, "#${m.id}", null) { showMob(m.id.toInt(), m.name) })
        }
    }

    /** Fills the detail pane with the mob's stats, drops and spawn maps. */
    private fun showMob(mobId: Int, fallbackName: String) {
        scope.launch {
            val mob = withContext(Dispatchers.IO) { mobs.mob(mobId) }
            detailHost.removeAllViews()
            if (mob == null) return@launch note("No compendium data for $fallbackName")
            // Item names may load the item table, so they are resolved off the main thread too.
            val drops = withContext(Dispatchers.IO) {
                (mob.drops + mob.mvpDrops).map { d ->
                    (if (d.mvp) "MVP " else "") + itemInfo.displayName(d.itemId, true) to formatRate(d.rate)
                }
            }
            detailHost.addView(text(12, COLOR_TITLE, bold = true, s = "${mob.name} (Lv ${mob.level})"))
            detailHost.addView(
                text(
                    9,
                    s = "HP ${mob.hp}   ATK ${mob.atkMin}-${mob.atkMax}   DEF ${mob.def}   MDEF ${mob.mdef}\n" +
                        "Base EXP ${mob.baseExp}   Job EXP ${mob.jobExp}\n" +
                        "STR ${mob.str}  AGI ${mob.agi}  VIT ${mob.vit}  INT ${mob.int}  DEX ${mob.dex}  LUK ${mob.luk}\n" +
                        "${mob.size} · ${mob.race} · ${mob.element} ${mob.elementLevel}",
                ),
            )
            section("Drops")
            if (drops.isEmpty()) note("None")
            for ((name, rate) in drops) detailHost.addView(row(name, rate, null, null))
            section("Spawns (${mob.spawnTotal})")
            if (mob.spawns.isEmpty()) note("None")
            for (s in mob.spawns) detailHost.addView(row(s.mapName, "×${s.count}", SpawnRowDivider(), null))
        }
    }

    /** Opens the item card and lists the mobs that drop the item; a dropper row opens that mob. */
    private fun showItem(itemId: Int) {
        onShowItemId(itemId)
        scope.launch {
            val (name, droppers) = withContext(Dispatchers.IO) {
                itemInfo.displayName(itemId, true) to mobs.droppedBy(itemId)
            }
            detailHost.removeAllViews()
            detailHost.addView(text(12, COLOR_TITLE, bold = true, s = name))
            section("Dropped by")
            if (droppers.isEmpty()) note("No known droppers")
            for (d in droppers) {
                detailHost.addView(row(d.mobName, formatRate(d.rate), DroppedRowDivider()) { showMob(d.mobId, d.mobName) })
            }
        }
    }

    private fun section(title: String) =
        detailHost.addView(text(10, COLOR_TITLE, bold = true, s = title).apply { setPadding(0, css(6), 0, css(2)) })

    private fun note(s: String) = detailHost.addView(text(9, COLOR_MUTED, s = s))

    /** One row: a label and a muted value on the right, with an optional divider line under it. */
    private fun row(label: String, value: String, divider: Drawable?, onClick: (() -> Unit)?) =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(css(4), css(3), css(4), css(3))
            background = divider
            addView(text(9, s = label), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(9, COLOR_MUTED, s = value))
            if (onClick != null) setOnClickListener { onClick() }
        }
}
