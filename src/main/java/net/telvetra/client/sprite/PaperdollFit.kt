package net.telvetra.client.sprite

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Fit math for drawing character sprites into fixed-size slots: the figure's foot line is
 * pinned near the slot bottom and the figure is scaled to a fixed share of the slot height.
 * Also composes a falcon next to a body ([withFalcon]).
 */
object PaperdollFit {
    fun withFalcon(
        body: Bitmap,
        bodyFootPadPx: Float,
        falcon: Bitmap?,
    ): Pair<Bitmap, Float> {
        falcon ?: return body to bodyFootPadPx
        val foot = bodyFootPadPx.coerceIn(0f, body.height.toFloat())
        // the falcon sits to the left of the body; the canvas is widened by part of its width
        val dx = (falcon.width * 0.4f).toInt().coerceIn(6, body.width) // overlap so they read as a pair
        val out = Bitmap.createBitmap(body.width + dx, body.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        // perched at a tenth of the body height, but not hanging past the canvas bottom
        val birdTop = (body.height - falcon.height).toFloat()
        // Body 100 high with a falcon 30 high gives 70, capped to 10; a falcon taller than the
        // body perches at 0.
        val perchY = birdTop.coerceAtLeast(0f).coerceAtMost(body.height * 0.1f)
        // Shifted left by 45% of its width, so with the example it starts at -2.5 and is slightly
        // clipped.
        canvas.drawBitmap(falcon, dx - falcon.width * 0.45f, perchY.coerceAtLeast(0f), null)
        canvas.drawBitmap(body, dx.toFloat(), 0f, null)
        // The foot pad is unchanged because the height is unchanged and the body is drawn at y 0.
        return out to foot
    }

    /** Draws [src] onto a transparent [slotW]x[slotH] ARGB_8888 slot: fitted to a fixed
     *  share of the slot ([fillFraction]) keeping [footPadPx] at the foot line, horizontally
     *  centered. [shadow] is drawn centered on the foot line, scaled by [shadowScale] times
     *  the figure scale. */
    /** [footInsetPx]: minimum gap between the feet and the slot bottom (0 = flush). */
    fun toSlot(
        src: Bitmap,
        footPadPx: Float,
        slotW: Int,
        slotH: Int,
        footInsetPx: Int = 2,
        fillFraction: Float = 0.92f,
        shadow: Bitmap? = null,
        shadowScale: Float = 1f,
    ): Bitmap {
        val foot = footPadPx.coerceIn(0f, src.height.toFloat())
        val contentH = (src.height - foot).coerceAtLeast(1f)
        val inset = footInsetPx.coerceAtLeast(0)
        // one scale for the whole figure: the part above the foot fills [fillFraction] of the
        // slot height, without the whole bitmap exceeding the slot above the inset
        val figureScale = minOf(slotH.toFloat() * fillFraction / contentH, (slotH - inset).coerceAtLeast(1).toFloat() / src.height)
        val nw = (src.width * figureScale).toInt().coerceAtLeast(1)
        val nh = (src.height * figureScale).toInt().coerceAtLeast(1)
        val fitted = if (nw != src.width || nh != src.height) Bitmap.createScaledBitmap(src, nw, nh, true) else src
        val out = Bitmap.createBitmap(slotW, slotH, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        val footPx = foot * figureScale
        // Feet never sit closer to the bottom than the inset, but may sit higher when the scaled
        // foot pad is larger.
        val footOnSlot = maxOf(inset.toFloat(), footPx)
        val footY = slotH - footOnSlot
        val left = (slotW - nw) / 2f
        // figure top: foot line at footY, clamped into the slot
        val top = (footY - (nh - footPx)).let { if (it < 0f) 0f else it }.let { if (nh + it > slotH) (slotH - nh).toFloat().coerceAtLeast(0f) else it }
        if (shadow != null && shadowScale > 0f) {
            // shadow: scaled by the shared figure scale, then by [shadowScale], centered on the foot line
            val s = (figureScale * shadowScale).coerceAtLeast(0.01f)
            val sw = (shadow.width * s).toInt().coerceAtLeast(1)
            val sh = (shadow.height * s).toInt().coerceAtLeast(1)
            val sc = if (sw != shadow.width || sh != shadow.height) Bitmap.createScaledBitmap(shadow, sw, sh, true) else shadow
            // The shadow's vertical position is clamped so it stays inside the slot.
            canvas.drawBitmap(sc, (slotW - sw) / 2f, (footY - sh / 2f).coerceIn(0f, (slotH - sh).toFloat().coerceAtLeast(0f)), null)
            if (sc !== shadow) sc.recycle()
        }
        // The figure is drawn after the shadow so it covers it.
        canvas.drawBitmap(fitted, left, top, null)
        // Only the scaled copy made here is recycled; src belongs to the caller.
        if (fitted !== src) fitted.recycle()
        return out
    }
}
