package net.telvetra.client.ui

import android.content.Context

/**
 * Sizing of the classic-UI windows: their layouts are written in the classic client's pixels,
 * which map to density-independent pixels on the device.
 */
internal object RoWindowChrome {
    /** Classic-UI pixels [v] in device pixels, rounded to the nearest pixel. */
    fun css(context: Context, v: Int): Int =
        (v * context.resources.displayMetrics.density + 0.5f).toInt()
}
