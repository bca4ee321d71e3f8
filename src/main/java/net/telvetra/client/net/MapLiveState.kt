/*
 * Holds one immutable snapshot of the local player's map-server session: connection target,
 * position and walk data, movement bookkeeping, status flags, equip look, live stats, experience,
 * storage and PvP counters. As a data class it gets copy and equality from Kotlin, and most fields
 * have defaults, so a snapshot needs only the account, character, map, position, direction and
 * connect host and port. The two methods derive values from fields already in the snapshot and
 * change nothing.
 */
package net.telvetra.client.net

import net.telvetra.client.model.EffectState

/**
 * Snapshot of the local player's live map-session state.
 *
 * Stat fields ([hp], [maxHp], [sp], [maxSp]) default to the sentinel `-1`,
 * meaning "not yet seen".
 */
data class MapLiveState(
    val accountId: Long,
    val charId:    Long,
    val mapName:   String,
    val x:         Int,
    val y:         Int,
    val dir:       Int,
    val connectHost: String,
    val connectPort: Int,
    /** True while the map-server session is live. */
    val connected: Boolean = true,
    val status: String = "online",
    val posSeq: Long = 0L,
    val hardSync: Boolean = false,
    val walkFromX: Int = -1,
    val walkFromY: Int = -1,
    val walking: Boolean = false,
    val walkTarget: Pair<Int, Int>? = null,
    val fastMoveSeq: Long = 0L,
    val pendingFastMove: PendingFastMove? = null,
    val pendingServerMove: PendingServerMove? = null,
    val walkSpeed:   Int = 150,
    val attackSpeed: Int = 300,
    val effectState: Int = 0,
    val bodyState: Int = 0,
    val healthState: Int = 0,
    val energyCoat: Boolean = false,
    val quicken: Boolean = false,
    val fury: Boolean = false,
    val bladeStop: Boolean = false,
    val marionette: Boolean = false,
    val isGuard: Boolean = false,
    /** 0 = no cart. */
    val cartType: Int = 0,
    val cartSeq:  Int = 0,
    val storageSeq:  Int = 0,
    val storageOpen: Boolean = false,
    val storageCount: Int = 0,
    val storageMax:   Int = 0,
    /** Local character's equip look. */
    val weapon: Int = 0,
    val shield: Int = 0,
    val headTop: Int = 0,
    val headMid: Int = 0,
    val headBottom: Int = 0,
    val robe: Int = 0,
    val attackRange: Int = 1,
    val localAttackPulse: Int = 0,
    val localAttackLeftDamage: Int = 0,
    val localAttackTargetId: Long = 0L,
    val localPickupPulse: Int = 0,
    val localSitPulse: Int = 0,
    val localStandPulse: Int = 0,
    val localPlayDeadPulse: Int = 0,
    val localPlayDeadOn: Boolean = false,
    /** Live HP / SP. */
    val hp:    Long = -1L,
    val maxHp: Long = -1L,
    val sp:    Long = -1L,
    val maxSp: Long = -1L,
    /** Character name; empty until known. */
    val name: String = "",
    val jobId: Int = 0,
    val baseLevel: Int = 1,
    val jobLevel:  Int = 1,
    val baseExp:     Long = 0L,
    val baseExpNext: Long = 0L,
    val jobExp:      Long = 0L,
    val jobExpNext:  Long = 0L,
    val weight:    Int = 0,
    val maxWeight: Int = 0,
    val zeny: Long = 0L,
    val inventorySeq: Int = 0,
    val skillSeq:     Int = 0,
    val questSeq:     Int = 0,
    val statusIconSeq: Int = 0,
    val statusSheet: CharStatusPackets.Sheet = CharStatusPackets.Sheet(),
    val restartCharSelectPulse: Int = 0,
    val localResurrectPulse: Int = 0,
    val mapState: MapState = MapState.DEFAULT,
    val pvpRanking: Int = 0,
    val pvpTotal:   Int = 0,
    val pvpRankPulse: Int = 0,
) {
    // Passes the six equip fields to LocalEquipLook by position, in the order weapon, shield,
    // headTop, headMid, headBottom, robe, so reordering either list silently swaps slots.
    fun toEquipLook(): LocalEquipLook = LocalEquipLook(
        weapon, shield, headTop, headMid, headBottom, robe,
    )

    // Gives true when cartType is positive, and otherwise falls back to the cart number that
    // EffectState.cartNum reads from effectState. For example, cartType 2 returns true without
    // calling cartNum, while cartType 0 returns true only when cartNum gives more than 0. A zero
    // or negative result from both sources means no cart.
    fun hasPushCart(): Boolean =
        cartType > 0 || EffectState.cartNum(effectState) > 0
}
