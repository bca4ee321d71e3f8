package net.telvetra.client.net

/** The local character's visible equipment (view ids), in the order MapLiveState passes them. */
data class LocalEquipLook(
    val weapon: Int,
    val shield: Int,
    val headTop: Int,
    val headMid: Int,
    val headBottom: Int,
    val robe: Int,
)
