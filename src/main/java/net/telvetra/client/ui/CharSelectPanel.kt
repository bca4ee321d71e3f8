/*
 * Keeps the character list, the open-slot count and the selected slot. setCharacters updates them
 * and rebuild() recreates every cell from scratch, COLUMNS to a row. Tapping a character cell only
 * moves the selection and rebuilds. Start sends the selected character to onStart. An open empty
 * slot sends its index to onCreate, and any other slot shows a lock. Any button or cell tap hides
 * an error shown by consumeLobbyError.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import net.telvetra.client.R
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.ui.LobbyPanelKit.dp
import net.telvetra.client.ui.LobbyPanelKit.rowParams
import net.telvetra.client.ui.LobbyPanelKit.text

/**
 * Character select lobby: a grid of slots (character, empty "Create" or locked), Start and Logout
 * buttons, and a message line for lobby errors.
 */
internal class CharSelectPanel(context: Context) : FrameLayout(context) {
    /**
     * Called only when the selected slot holds a character. Otherwise Start just clears the
     * message.
     */
    var onStart: ((CharacterInfo) -> Unit)? = null
    var onCreate: ((Int) -> Unit)? = null
    var onLogout: (() -> Unit)? = null

    private val message = text(context, "", 13f, LobbyPanelKit.ERROR).apply { visibility = View.GONE }
    private val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val logout = LobbyPanelKit.button(context, "Logout") { clearMessage(); onLogout?.invoke() }
    private val start = LobbyPanelKit.button(context, "Start") {
        clearMessage()
        selectedCharacter()?.let { onStart?.invoke(it) }
    }
    private var characters: List<CharacterInfo> = emptyList()
    /**
     * Starts at -1, so the first setCharacters call with a real slot count rebuilds even when the
     * list is empty.
     */
    private var openSlots = -1
    /**
     * -1 means no selection. While the selected slot has no character, selectedCharacter returns
     * null.
     */
    private var selectedSlot = -1

    init {
        val col = LobbyPanelKit.column(this, 420)
        col.addView(text(context, "Select Character", 18f))
        col.addView(message, rowParams(context, 4))
        col.addView(grid, rowParams(context, 8))
        val row = LinearLayout(context)
        row.addView(logout, LinearLayout.LayoutParams(0, dp(context, 44), 1f))
        row.addView(start, LinearLayout.LayoutParams(0, dp(context, 44), 1f).apply { leftMargin = dp(context, 8) })
        col.addView(row, rowParams(context, 12))
    }

    fun setCharacters(characters: List<CharacterInfo>, selectSlot: Int?, openSlots: Int) {
        // Called on every lobby emit: with nothing new the grid, and the user's pick, stay as they are.
        if (selectSlot == null && characters == this.characters && openSlots == this.openSlots) return
        this.characters = characters
        this.openSlots = openSlots
        // The selection is chosen in this order: an explicit selectSlot, then the current pick if
        // a character still has it, then the lowest occupied slot, then -1. Example: characters
        // sit in slots 2 and 5 and the old pick 4 is gone, so slot 2 is chosen.
        selectedSlot = when {
            selectSlot != null -> selectSlot
            characters.any { it.slot == selectedSlot } -> selectedSlot
            else -> characters.minByOrNull { it.slot }?.slot ?: -1
        }
        rebuild()
    }

    fun selectedCharacter(): CharacterInfo? = characters.firstOrNull { it.slot == selectedSlot }

    fun setLoading(loading: Boolean) {
        start.isEnabled = !loading
        logout.isEnabled = !loading
    }

    /** Shows a lobby error in the panel's own line; only while the panel is on screen. */
    fun consumeLobbyError(err: String): Boolean {
        // isShown is false when this panel or any ancestor is not visible. Returning false lets
        // the caller show the error somewhere else.
        if (!isShown) return false
        message.text = err
        message.visibility = View.VISIBLE
        return true
    }

    private fun clearMessage() {
        message.visibility = View.GONE
    }

    private fun rebuild() {
        grid.removeAllViews()
        // Slots run to MAX_SLOTS, further if the server opens more or a character sits beyond it.
        val count = maxOf(MAX_SLOTS, openSlots, (characters.maxOfOrNull { it.slot } ?: -1) + 1)
        var row: LinearLayout? = null
        for (slot in 0 until count) {
            // A new row starts every COLUMNS cells. Only the first row has no top margin.
            if (slot % COLUMNS == 0) {
                row = LinearLayout(context)
                grid.addView(row, rowParams(context, if (slot == 0) 0 else 6))
            }
            // row is created at slot 0, before any cell is added to it.
            row!!.addView(cell(slot), LinearLayout.LayoutParams(0, dp(context, 72), 1f).apply {
                if (slot % COLUMNS != 0) leftMargin = dp(context, 6)
            })
        }
    }

    private fun cell(slot: Int): View {
        val ch = characters.firstOrNull { it.slot == slot }
        val cell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Only a cell holding the selected character gets the accent border. Every other cell
            // passes 0 for the border colour.
            val picked = ch != null && slot == selectedSlot
            background = LobbyPanelKit.box(context, LobbyPanelKit.CELL, if (picked) LobbyPanelKit.ACCENT else 0)
        }
        when {
            ch != null -> {
                cell.contentDescription = ch.name
                cell.addView(text(context, ch.name, 14f))
                cell.addView(text(context, "Lv ${ch.baseLevel}  Job ${ch.jobId}", 11f, LobbyPanelKit.DIM))
                // Drops the last extension from the map name, so "prontera.gat" shows as
                // "prontera".
                cell.addView(text(context, ch.mapName.substringBeforeLast('.'), 11f, LobbyPanelKit.DIM))
                cell.setOnClickListener {
                    clearMessage()
                    // Moving the highlight rebuilds the whole grid. It does not start the game;
                    // only Start calls onStart.
                    selectedSlot = slot
                    rebuild()
                }
            }
            // An empty slot below openSlots can be created, and one at or above it is locked.
            // Example: with openSlots 3, empty slots 0 to 2 show "+ Create" and the rest show the
            // lock.
            slot < openSlots -> {
                cell.contentDescription = "Create"
                cell.addView(text(context, "+ Create", 14f, LobbyPanelKit.ACCENT))
                cell.setOnClickListener { clearMessage(); onCreate?.invoke(slot) }
            }
            else -> {
                cell.contentDescription = "Locked"
                val lock = ImageView(context).apply { setImageResource(R.drawable.ic_char_slot_lock) }
                cell.addView(lock, LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)))
            }
        }
        return cell
    }

    private companion object {
        /**
         * The grid never shows fewer than this many cells. With 3 columns, that makes at least
         * three rows.
         */
        const val MAX_SLOTS = 9
        const val COLUMNS = 3
    }
}
