package net.telvetra.client.world

/** A loaded map: its name and ground table, and its extent in world units. */
class MapWorld(val mapName: String, val gat: GatFile) {

    val worldWidth: Float = gat.width * CELL_WORLD
    val worldDepth: Float = gat.height * CELL_WORLD

    companion object {
        /** World units per GAT cell (a ground tile of 10 units holds 2 × 2 cells). */
        const val CELL_WORLD = 5.0f

        fun parse(mapName: String, bytes: ByteArray): MapWorld = MapWorld(mapName, GatFile.parse(bytes))
    }
}
