package net.telvetra.client.data

/** A single step in a computed route. */
data class NaviRouteHop(
    val map: String,
    val x: Int,
    val y: Int,
    /** Warp id for this hop, or null. */
    val warpId: Long?,
)
