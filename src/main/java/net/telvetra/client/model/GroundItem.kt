package net.telvetra.client.model

/** An item lying on the map: its cell, and its sub-cell offset inside that cell. */
data class GroundItem(
    val id: Long,
    val x: Int,
    val y: Int,
    val subX: Int,
    val subY: Int,
)
