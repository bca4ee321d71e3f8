package net.telvetra.client.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Colours and the few view builders shared by the login and lobby panels (light text on dark). */
internal object LobbyPanelKit {
    const val TEXT = 0xFFEEF1F5.toInt()
    const val DIM = 0xFFA8B3C0.toInt()
    const val ACCENT = 0xFFE8C060.toInt()
    const val ERROR = 0xFFFF8A80.toInt()
    const val CELL = 0xFF2A3340.toInt()
    private const val PANEL = 0xE6161C24.toInt()

    fun dp(context: Context, v: Int): Int = RoWindowChrome.css(context, v)

    fun box(context: Context, fill: Int, stroke: Int = 0): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(context, 6).toFloat()
        if (stroke != 0) setStroke(dp(context, 2), stroke)
    }

    fun text(context: Context, s: CharSequence, sizeSp: Float = 14f, color: Int = TEXT) =
        TextView(context).apply {
            text = s
            textSize = sizeSp
            setTextColor(color)
        }

    fun button(context: Context, label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        isAllCaps = false
        setTextColor(TEXT)
        background = box(context, 0xFF3A5878.toInt())
        setOnClickListener { onClick() }
    }

    /**
     * Adds the dark, centred, scrollable column that holds a panel's content and returns it. The
     * scroll keeps the lower buttons reachable on short landscape screens and with the keyboard up.
     */
    fun column(host: FrameLayout, widthDp: Int): LinearLayout {
        val ctx = host.context
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = box(ctx, PANEL)
            val pad = dp(ctx, 16)
            setPadding(pad, pad, pad, pad)
        }
        val scroll = ScrollView(ctx).apply { isFillViewport = false }
        scroll.addView(col)
        host.addView(
            scroll,
            // Never wider than the screen, so a narrow phone shows the whole column.
            FrameLayout.LayoutParams(
                minOf(dp(ctx, widthDp), ctx.resources.displayMetrics.widthPixels),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        return col
    }

    /** LinearLayout params with a top margin, for stacking rows in a column. */
    fun rowParams(context: Context, topDp: Int = 8, w: Int = LinearLayout.LayoutParams.MATCH_PARENT) =
        LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(context, topDp)
        }

    fun View.pad(dpAll: Int) {
        val p = dp(context, dpAll)
        setPadding(p, p, p, p)
    }
}
