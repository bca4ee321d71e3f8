package net.telvetra.client.data

/** A warp that leads into an NPC's room (Navi_NpcDistance). */
internal data class NaviNpcEntrance(val warpId: Long)
