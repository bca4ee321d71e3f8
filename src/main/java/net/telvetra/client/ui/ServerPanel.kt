package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import net.telvetra.client.screens.CharServer
import net.telvetra.client.ui.LobbyPanelKit.pad
import net.telvetra.client.ui.LobbyPanelKit.rowParams
import net.telvetra.client.ui.LobbyPanelKit.text

/** Char server list shown after login: one row per server with its user count, tap to choose. */
internal class ServerPanel(context: Context) : FrameLayout(context) {
    var onSelect: ((Int) -> Unit)? = null

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var servers: List<CharServer>? = null
    private var selected = -1

    init {
        val col = LobbyPanelKit.column(this, 340)
        col.addView(text(context, "Select Server", 18f))
        col.addView(list, rowParams(context, 8))
    }

    fun setServers(servers: List<CharServer>) {
        // Called on every state emit; the rows are only rebuilt when the list itself changed.
        if (servers == this.servers) return
        this.servers = servers
        list.removeAllViews()
        servers.forEachIndexed { i, s ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                pad(10)
                addView(text(context, s.name, 16f))
                addView(text(context, "${s.users} online", 12f, LobbyPanelKit.DIM))
                setOnClickListener { onSelect?.invoke(i) }
            }
            list.addView(row, rowParams(context, if (i == 0) 0 else 6))
        }
        highlight()
    }

    fun setSelectedIndex(index: Int) {
        selected = index
        highlight()
    }

    private fun highlight() {
        for (i in 0 until list.childCount) {
            list.getChildAt(i).background =
                LobbyPanelKit.box(context, LobbyPanelKit.CELL, if (i == selected) LobbyPanelKit.ACCENT else 0)
        }
    }
}
