/*
 * Checks that RoMsgFormat.toSpanned turns ^RRGGBB colour codes into ForegroundColorSpans and
 * ITEMLINK or ITEML tags into ClickableSpans. Clicking a span passes the callback a Link parsed
 * from the tag's INFO part.
 */
package net.telvetra.client.ui

import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoMsgFormatTest {

    @Test
    fun colourCodesBecomeSpansAndLinksReportTheirItem() {
        val links = mutableListOf<RoMsgFormat.Link>()
        val raw = "^FF0000Hot^000000 with <ITEMLINK>Apple<INFO>512,3,4001</INFO></ITEMLINK> or <ITEML>Nut</ITEML>."
        val out = RoMsgFormat.toSpanned(raw) { links += it } as Spanned
        // Every code and tag is gone from the visible text.
        assertEquals("Hot with Apple or Nut.", out.toString())

        val colours = out.getSpans(0, out.length, ForegroundColorSpan::class.java)
            .map { Triple(out.getSpanStart(it), out.getSpanEnd(it), it.foregroundColor) }
        // Red covers "Hot" (0 to 3); the ^000000 code turns black from 3 to 22, the end of the
        // 22-character text.
        assertEquals(listOf(Triple(0, 3, Color.RED), Triple(3, 22, Color.BLACK)), colours)

        val clicks = out.getSpans(0, out.length, ClickableSpan::class.java)
        assertEquals(listOf("Apple", "Nut"), clicks.map { out.substring(out.getSpanStart(it), out.getSpanEnd(it)) })
        val view = View(RuntimeEnvironment.getApplication())
        clicks.forEach { it.onClick(view) }
        // INFO "512,3,4001" splits into item 512 and refine 3, and the single card is padded with
        // zeros to four cards.
        assertEquals(512, links[0].itemId)
        assertEquals(3, links[0].refine)
        assertArrayEquals(intArrayOf(4001, 0, 0, 0), links[0].cards)
        // A link without INFO carries no item.
        assertEquals(null, links[1].itemId)
    }
}
