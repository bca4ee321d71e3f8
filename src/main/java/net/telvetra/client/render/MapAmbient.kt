package net.telvetra.client.render

import net.telvetra.client.world.MapWorld

/**
 * The ambient layer (light, fog, sound) follows the map in view: [attach] takes it, [detach]
 * lets go of it.
 */
class MapAmbient {
    private var world: MapWorld? = null

    fun attach(world: MapWorld) {
        this.world = world
    }

    fun detach() {
        world = null
    }
}
