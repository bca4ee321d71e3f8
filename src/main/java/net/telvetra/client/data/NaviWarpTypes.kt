package net.telvetra.client.data

/**
 * Classification of warp types by spriteId.
 *
 * - WALK: walkable warps.
 * - SERVICE: service warps.
 * - PLANE: plane warps.
 * - TALK_TO: union of SERVICE and PLANE.
 */
object NaviWarpTypes {
    val WALK      = setOf(200, 201)
    val SERVICE   = setOf(202, 203, 204)
    val PLANE     = setOf(205)
    val TALK_TO   = SERVICE + PLANE        // SERVICE and PLANE combined

    /** Return the allowed spriteId set based on the given toggles. */
    fun allowed(includeServices: Boolean, includePlane: Boolean): Set<Int> {
        // WALK is always allowed and never changed, since + builds a new set; for example (true,
        // false) gives 200 to 204.
        var set = WALK
        if (includeServices) set = set + SERVICE
        return if (includePlane) set + PLANE else set
    }
}
