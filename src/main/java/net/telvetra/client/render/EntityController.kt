package net.telvetra.client.render

import net.telvetra.client.world.MapWorld

/**
 * The map the actors are placed on and the local character's spawn cell on it; [detach] lets go
 * of both when the map closes.
 */
class EntityController {
    private var world: MapWorld? = null
    private var localCharId = 0L
    private var spawnX = 0
    private var spawnY = 0

    fun attach(world: MapWorld, localCharId: Long, spawnX: Int, spawnY: Int) {
        this.world = world
        this.localCharId = localCharId
        this.spawnX = spawnX
        this.spawnY = spawnY
    }

    fun detach() {
        world = null
        localCharId = 0L
    }
}
