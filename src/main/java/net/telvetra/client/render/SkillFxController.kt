package net.telvetra.client.render

import android.graphics.Bitmap

/**
 * Holder of the ground-decal type the effect controllers hand to the renderer.
 */
object SkillFxController {
    /** A flat textured ring at a world position, [spinRad] turned, [sizePx] across. */
    data class LockOnDecal(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val sizePx: Float,
        val alpha: Float,
        val spinRad: Float,
        val bitmap: Bitmap,
    )
}
