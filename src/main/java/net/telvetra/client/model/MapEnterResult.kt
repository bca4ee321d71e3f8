package net.telvetra.client.model

/** Where a map entry landed: the character, its map and cell, and the map server it is on. */
data class MapEnterResult(
    val accountId: Long,
    val charId: Long,
    val mapName: String,
    val x: Int,
    val y: Int,
    val dir: Int,
    val host: String,
    val port: Int,
)
