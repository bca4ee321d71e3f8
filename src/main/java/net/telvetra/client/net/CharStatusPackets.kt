package net.telvetra.client.net

/** Character status sheet as the status window shows it. */
object CharStatusPackets {
    /** The six base stats and the points left to spend; all 0 until the server sends them. */
    data class Sheet(
        val str: Int = 0,
        val agi: Int = 0,
        val vit: Int = 0,
        val int: Int = 0,
        val dex: Int = 0,
        val luk: Int = 0,
        val statusPoint: Int = 0,
    )
}
