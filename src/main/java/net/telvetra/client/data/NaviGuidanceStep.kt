package net.telvetra.client.data

/** One step of route guidance: a walk on [map], or leaving a service warp to its arrival cell. */
data class NaviGuidanceStep(
    val map: String,
    val fromX: Int,
    val fromY: Int,
    val toX: Int,
    val toY: Int,
    val kind: Kind,
    val warpId: Long?,
    val warpType: Int?,
    val warpName: String?,
    val destMap: String?,
) {
    enum class Kind { WALK, SERVICE_EXIT }
}
