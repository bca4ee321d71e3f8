package net.telvetra.client.ui

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

/**
 * Turns the game's message markup into styled text. `^RRGGBB` switches the colour of the text
 * that follows until the next code. An item link is
 * `<ITEMLINK>name<INFO>id[,refine[,card,...]]</INFO></ITEMLINK>` (or the same between `<ITEML>`
 * tags): the name is shown and a tap on it reports the item.
 */
internal object RoMsgFormat {

    /** A tapped item link; [itemId] is null when the link's INFO is not a number. */
    class Link(val itemId: Int?, val refine: Int, val cards: IntArray)

    private val TOKEN = Regex("""\^([0-9A-Fa-f]{6})|<(ITEMLINK|ITEML)>(.*?)</\2>""")
    private val INFO = Regex("""<INFO>(.*?)</INFO>""")

    fun toSpanned(raw: String, onLink: (Link) -> Unit): CharSequence {
        val out = SpannableStringBuilder()
        var colour: Int? = null
        var colourStart = 0
        fun closeColour() {
            val c = colour ?: return
            if (out.length > colourStart) {
                out.setSpan(ForegroundColorSpan(c), colourStart, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        var pos = 0
        for (m in TOKEN.findAll(raw)) {
            out.append(raw, pos, m.range.first)
            pos = m.range.last + 1
            val hex = m.groups[1]?.value
            if (hex != null) {
                closeColour()
                colour = Color.rgb(hex.substring(0, 2).toInt(16), hex.substring(2, 4).toInt(16), hex.substring(4).toInt(16))
                colourStart = out.length
                continue
            }
            val body = m.groupValues[3]
            val info = INFO.find(body)
            val name = if (info != null) body.removeRange(info.range) else body
            val link = parseLink(info?.groupValues?.get(1).orEmpty())
            val start = out.length
            out.append(name)
            out.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onLink(link)
            }, start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        out.append(raw, pos, raw.length)
        closeColour()
        return out
    }

    /** "id,refine,card1..card4"; missing refine is 0 and missing cards are 0. */
    private fun parseLink(info: String): Link {
        val f = info.split(',').map { it.trim().toIntOrNull() }
        val cards = IntArray(4) { f.getOrNull(2 + it) ?: 0 }
        return Link(f.getOrNull(0), f.getOrNull(1) ?: 0, cards)
    }
}
