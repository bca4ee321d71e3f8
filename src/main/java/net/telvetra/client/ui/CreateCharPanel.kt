package net.telvetra.client.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import net.telvetra.client.ui.LobbyPanelKit.dp
import net.telvetra.client.ui.LobbyPanelKit.rowParams
import net.telvetra.client.ui.LobbyPanelKit.text

/** New character form for one empty slot: a name field with Create and Cancel. */
internal class CreateCharPanel(context: Context) : FrameLayout(context) {
    var onCreate: ((name: String, slot: Int) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    /** The slot the panel was last opened for; it goes with the name to onCreate. */
    var slot: Int = -1
        private set

    private val title = text(context, "", 18f)
    private val name = EditText(context).apply {
        hint = "Character name"
        inputType = InputType.TYPE_CLASS_TEXT
        setTextColor(LobbyPanelKit.TEXT)
        setHintTextColor(LobbyPanelKit.DIM)
    }
    private val cancel = LobbyPanelKit.button(context, "Cancel") { onCancel?.invoke() }
    private val create = LobbyPanelKit.button(context, "Create") {
        onCreate?.invoke(name.text.toString().trim(), slot)
    }

    init {
        val col = LobbyPanelKit.column(this, 340)
        col.addView(title)
        col.addView(name, rowParams(context, 12))
        val row = LinearLayout(context)
        row.addView(cancel, LinearLayout.LayoutParams(0, dp(context, 44), 1f))
        row.addView(create, LinearLayout.LayoutParams(0, dp(context, 44), 1f).apply { leftMargin = dp(context, 8) })
        col.addView(row, rowParams(context, 12))
    }

    fun open(slot: Int) {
        this.slot = slot
        title.text = "Create Character (slot ${slot + 1})"
        name.setText("")
        visibility = View.VISIBLE
    }

    fun setLoading(loading: Boolean) {
        create.isEnabled = !loading
        cancel.isEnabled = !loading
    }
}
