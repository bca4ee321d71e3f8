package net.telvetra.client.render

import kotlin.math.abs
import kotlin.math.max
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.GroundItem
import net.telvetra.client.model.MapActor

/**
 * Auto-target + nearest-item resolution for the battle panel. Pure functions over a
 * snapshot of the live actors.
 *
 * Two entry points:
 *
 *   * [resolveAttackTarget] — picks the next attack target. Honours the previous
 *     target's id while it's still present and attackable; otherwise picks the
 *     nearest attackable mob/PC and falls back to null when none remain.
 *   * [resolveNearestItem] — picks the nearest ground item by Chebyshev distance.
 */
object BattleTargetResolver {

    /** Actor identity + cell coordinates of a resolved attack target. */
    data class MobTarget(val id: Long, val x: Int, val y: Int)

    data class ItemTarget(val id: Long, val x: Int, val y: Int, val subX: Int, val subY: Int)

    /**
     * Resolve the next attack target.
     *
     * @param actors The live snapshot. Dying actors and the local player are excluded;
     *               PCs are included only when [canAttackPc] accepts them.
     * @param playerX Player's current tile X. Used to score the nearest candidate.
     * @param playerY Player's current tile Y.
     * @param lastCombatTargetId The previously-resolved target. Sticky while still present.
     */
    fun resolveAttackTarget(
        actors: List<MapActor>,
        playerX: Int,
        playerY: Int,
        lastCombatTargetId: Long,
        localAid: Long = 0L,
        canAttackPc: (MapActor) -> Boolean = { false },
    ): MobTarget? {
        // A zero id means no previous target, so the sticky lookup is skipped and only the nearest
        // search runs.
        if (lastCombatTargetId != 0L) {
            // The previous target wins over any closer actor, but only while it passes the same
            // attackability check; once it is dying or rejected, the nearest search takes over.
            actors.firstOrNull { it.id == lastCombatTargetId && it.isAttackable(localAid, canAttackPc) }
                ?.let { return MobTarget(it.id, it.x, it.y) }
        }
        // minByOrNull keeps the first minimum, so distance ties go to the earliest actor in the
        // list; an empty or fully excluded list yields null.
        return actors
            .filter { it.isAttackable(localAid, canAttackPc) }
            .minByOrNull { chebyshev(playerX, playerY, it.x, it.y) }
            ?.let { MobTarget(it.id, it.x, it.y) }
    }

    /** Find the nearest [GroundItem] by Chebyshev distance from (playerX, playerY). */
    fun resolveNearestItem(items: List<GroundItem>, playerX: Int, playerY: Int): ItemTarget? =
        items.minByOrNull { chebyshev(playerX, playerY, it.x, it.y) }
            ?.let { ItemTarget(it.id, it.x, it.y, it.subX, it.subY) }

    /**
     * Diagonal steps count as one cell: from (10,10) to (13,11) the distance is max(3,1) = 3.
     */
    fun chebyshev(ax: Int, ay: Int, bx: Int, by: Int): Int =
        max(abs(ax - bx), abs(ay - by))

    /**
     * Attack candidates must be living, must not be the local player, and must be
     * either an attackable mob or a PC-like actor that [canAttackPc] accepts.
     */
    private fun MapActor.isAttackable(localAid: Long, canAttackPc: (MapActor) -> Boolean): Boolean {
        // A localAid of zero turns off self-exclusion, so an actor with id zero is never excluded
        // as the local player.
        if (dying || (localAid != 0L && id == localAid)) return false
        return when {
            // The mob check runs first, so an actor that counts as an attackable mob never reaches
            // canAttackPc.
            ActorObjectType.isAttackableMob(objectType, jobId) -> true
            ActorObjectType.isPcLike(objectType) -> canAttackPc(this)
            else -> false
        }
    }
}
