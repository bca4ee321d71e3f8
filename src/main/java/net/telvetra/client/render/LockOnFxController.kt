/*
 * Picks at most one lock-on billboard per frame for the focused actor. update reads the volatile
 * focusAid and localAid and looks the target up through the callbacks it is given. It drops
 * targets that are dying, are neither attackable mobs nor player-like, or are player-like but
 * rejected by canAttackEntity. For the rest it picks an animation frame from the cursor sprite
 * strip. shownAid and animStartMs restart the animation at frame 0 whenever the focus changes, and
 * clear resets the focus and shownAid.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.MapActor
import net.telvetra.client.sprite.CursorSpriteCache

/**
 * 选中目标时的锁定动画 billboard。
 * [update] 返回当前帧要绘制的 billboard（至多一个），位置取自 [worldPos]，高度在目标头顶之上。
 */
class LockOnFxController(
    private val sprites: CursorSpriteCache,
) {
    /** 0 = 不显示 */
    @Volatile
    var focusAid: Long = 0L

    @Volatile
    var localAid: Long = 0L

    /**
     * When this is null, player-like targets never get a marker, because the result must equal
     * true.
     */
    var canAttackEntity: ((aid: Long, name: String, guildId: Long) -> Boolean)? = null

    /**
     * The target whose animation is currently running; setting it to 0 makes the next shown target
     * start again from frame 0.
     */
    private var shownAid: Long = 0L
    private var animStartMs: Long = 0L

    fun clear() {
        focusAid = 0L
        shownAid = 0L
    }

    fun update(
        nowMs: Long,
        worldPos: (Long) -> FloatArray?,
        headRisePx: (Long) -> Float?,
        actor: (Long) -> MapActor?,
    ): List<Billboard> {
        val fid = focusAid
        if (fid == 0L || fid == localAid) {
            shownAid = 0L
            return emptyList()
        }
        val m = actor(fid) ?: run {
            shownAid = 0L
            return emptyList()
        }
        if (m.dying) {
            shownAid = 0L
            return emptyList()
        }
        when {
            ActorObjectType.isAttackableMob(m.objectType, m.jobId) -> {}
            ActorObjectType.isPcLike(m.objectType) -> {
                val ok = canAttackEntity?.invoke(m.id, m.name, m.guildId) == true
                if (!ok) {
                    shownAid = 0L
                    return emptyList()
                }
            }
            else -> {
                shownAid = 0L
                return emptyList()
            }
        }
        // A missing or empty strip returns nothing but leaves shownAid unchanged, so the animation
        // timing carries on once frames appear.
        val strip = sprites.lockOnStrip() ?: return emptyList()
        if (strip.frames.isEmpty()) return emptyList()
        if (fid != shownAid) {
            shownAid = fid
            animStartMs = nowMs
        }
        // Each frame lasts at least 40 ms; toLong below drops any fraction of a millisecond.
        val frameMs = sprites.lockOnDelayMs().coerceAtLeast(40f)
        // Example: 100 ms per frame, 4 frames, 250 ms elapsed gives 250/100=2, so frame 2; at 450
        // ms, 4%4 wraps to frame 0. coerceAtLeast(0) covers nowMs earlier than animStartMs.
        val idx = ((nowMs - animStartMs) / frameMs.toLong()).toInt().coerceAtLeast(0) % strip.frames.size
        val bmp = strip.frames[idx]
        if (bmp.isRecycled) return emptyList()
        val pos = worldPos(fid) ?: return emptyList()
        // 目标头顶像素高度；缺失或不大于 1 时用 110 像素
        val headPxRise = headRisePx(fid)?.takeIf { it > 1f } ?: 110f
        return listOf(
            Billboard(
                id = CompanionLayout.companionId(fid, CompanionLayout.KIND_LOCKON),
                x = pos[0],
                y = pos[1],
                z = pos[2],
                bitmap = bmp,
                bodyFootPadPx = strip.bodyFootPadPx,
                risePx = headPxRise + LOCKON_EXTRA_RISE_PX,
            ),
        )
    }

    data class Billboard(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap,
        val bodyFootPadPx: Float,
        val risePx: Float,
    )

    companion object {
        /**
         * 锁定标记在目标头顶高度之上再多抬的像素。
         */
        private const val LOCKON_EXTRA_RISE_PX = 14f
    }
}
