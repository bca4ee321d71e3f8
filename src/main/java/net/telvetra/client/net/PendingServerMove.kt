package net.telvetra.client.net

/** A map change the server ordered: the map and cell to enter, on the map server at [host]:[port]. */
data class PendingServerMove(
    val mapName: String,
    val x: Int,
    val y: Int,
    val host: String,
    val port: Int,
)
