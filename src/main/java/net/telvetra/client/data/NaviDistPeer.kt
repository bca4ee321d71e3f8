package net.telvetra.client.data

/** A precomputed walk cost from one warp to the warp [toWarpId] (Navi_Distance). */
data class NaviDistPeer(
    val kind: Kind,
    val toWarpId: Long,
    val cost: Int,
) {
    /**
     * E: take the first warp, then walk from its arrival cell to the peer's source cell.
     * P: walk from the first warp's source cell to the peer's, on the same map.
     */
    enum class Kind { E, P }
}
