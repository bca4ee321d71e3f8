/*
 * Immutable snapshot of the current map's PvP, siege and battlefield status, where every update
 * returns a new copy. applyProperty sets the property code, the zone flags and the flag booleans.
 * applyType sets the map type and isBattleField. The two methods touch disjoint fields, so they
 * can be called in either order with the same result.
 */
package net.telvetra.client.net

data class MapState(
    val property: Int = MapProperty.NOTHING,
    val type: Int = MapType.VILLAGE,
    val flag: Int = 0,
    val isPVPZone: Boolean = false,
    val isAgitZone: Boolean = false,
    val isPVP: Boolean = false,
    val isGVG: Boolean = false,
    val isSiege: Boolean = false,
    val isNoLockOn: Boolean = false,
    val showPVPCounter: Boolean = false,
    val showBFCounter: Boolean = false,
    val isBattleField: Boolean = false,
) {
    fun applyProperty(propertyType: Int, flag: Int = 0, hasFlag: Boolean = false): MapState {
        val next = copy(
            property = propertyType,
            isPVPZone = propertyType == MapProperty.FREEPVPZONE,
            isAgitZone = propertyType == MapProperty.AGITZONE,
        )
        // Without a flag, the previous flag word and its booleans are kept, so a plain property
        // packet changes only the zone fields.
        if (!hasFlag) return next
        // For example, flag 34 (2 + 32) sets isGVG and showPVPCounter and clears the rest.
        return next.copy(
            flag = flag,
            isPVP = 0 != (flag and MapFlag.PVP),
            isGVG = 0 != (flag and MapFlag.GVG),
            isSiege = 0 != (flag and MapFlag.SIEGE),
            isNoLockOn = 0 != (flag and MapFlag.DISABLE_LOCKON),
            showPVPCounter = 0 != (flag and MapFlag.COUNT_PK),
            showBFCounter = 0 != (flag and MapFlag.BATTLEFIELD),
        )
    }

    fun applyType(mapType: Int): MapState = copy(
        type = mapType,
        isBattleField = mapType == MapType.BATTLEFIELD,
    )

    companion object {
        val DEFAULT = MapState()
    }
}
