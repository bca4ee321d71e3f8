package net.telvetra.client.model

/** Snapshot of one actor on the map, as target resolution and lock-on read it. */
data class MapActor(
    val id: Long,
    val objectType: Int,
    val jobId: Int,
    val x: Int,
    val y: Int,
    val name: String = "",
    val guildId: Long = 0L,
    val dying: Boolean = false,
)
