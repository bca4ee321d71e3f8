package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.ui.LobbyPanelKit.pad
import net.telvetra.client.ui.LobbyPanelKit.rowParams
import net.telvetra.client.ui.LobbyPanelKit.text

/** Service screen: one row per connection of the login list, tap to go on to its login. */
internal class ServicePanel(
    context: Context,
    private val loadConnections: () -> List<ClientInfoParser.Connection>,
) : FrameLayout(context) {
    var onSelect: ((ClientInfoParser.Connection) -> Unit)? = null

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        val col = LobbyPanelKit.column(this, 340)
        col.addView(text(context, "Select Service", 18f))
        col.addView(list, rowParams(context, 8))
        reloadConnections()
    }

    /** Reads the list again, since patching may have replaced the file since the panel was built. */
    fun reloadConnections() {
        list.removeAllViews()
        loadConnections().forEachIndexed { i, c ->
            val row = text(context, c.plainLabel, 16f).apply {
                pad(12)
                background = LobbyPanelKit.box(context, LobbyPanelKit.CELL)
                setOnClickListener { onSelect?.invoke(c) }
            }
            list.addView(row, rowParams(context, if (i == 0) 0 else 6))
        }
    }
}
