package net.telvetra.client.render

import net.telvetra.client.world.MapWorld

/**
 * The map the actors are placed on and the local player's cell on it; [detach] lets go of both
 * when the map closes.
 */
class EntityController {
    private var world: MapWorld? = null
    private var localAid = 0L
    private var cellX = 0
    private var cellY = 0

    /** Takes the map and places the local player (by account id) at its spawn cell. */
    fun attach(world: MapWorld, localAid: Long, spawnX: Int, spawnY: Int) {
        this.world = world
        this.localAid = localAid
        cellX = spawnX
        cellY = spawnY
    }

    /** The centre of an actor's cell in world units; null for one not on this map. */
    fun worldPos(aid: Long): FloatArray? {
        if (world == null || aid != localAid) return null
        return floatArrayOf((cellX + 0.5f) * MapWorld.CELL_WORLD, 0f, (cellY + 0.5f) * MapWorld.CELL_WORLD)
    }

    fun detach() {
        world = null
        localAid = 0L
    }
}
