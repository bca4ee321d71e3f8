package net.telvetra.client.data

/** One warp from Navi_Link: its source cell, its sprite-coded type and where it lands. */
data class NaviLink(
    val srcMap: String,
    val warpId: Long,
    /** Warp sprite id, classified by [NaviWarpTypes]. */
    val warpType: Int,
    val name: String,
    val srcX: Int,
    val srcY: Int,
    val destMap: String,
    val destX: Int,
    val destY: Int,
)
