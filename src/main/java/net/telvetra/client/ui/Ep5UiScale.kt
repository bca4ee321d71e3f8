package net.telvetra.client.ui

import android.content.Context
import kotlin.math.roundToInt

/**
 * Scale of the EP5 HUD windows: sizes written in classic-UI pixels become device pixels by
 * [factor] (identity at density 1).
 */
internal class Ep5UiScale(private val factor: Float) {

    fun px(classic: Int): Int = (classic * factor).roundToInt()

    companion object {
        /** The HUD scale follows the screen density, as the other HUD sizes do. */
        fun forHud(context: Context): Ep5UiScale = Ep5UiScale(context.resources.displayMetrics.density)
    }
}
