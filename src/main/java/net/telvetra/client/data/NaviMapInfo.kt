package net.telvetra.client.data

/** A Navi_Map row: the normalised map code, its shown name and its size in cells. */
data class NaviMapInfo(
    val mapName: String,
    val displayName: String,
    val width: Int,
    val height: Int,
)
