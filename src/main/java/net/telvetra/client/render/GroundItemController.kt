package net.telvetra.client.render

import net.telvetra.client.net.InventoryStore
import net.telvetra.client.world.MapWorld

/**
 * Ground item drawing state: the map the items lie on and the inventory their names come from.
 */
class GroundItemController {
    private var store: InventoryStore? = null
    private var world: MapWorld? = null

    fun setStore(store: InventoryStore?) {
        this.store = store
    }

    fun setWorld(world: MapWorld?) {
        this.world = world
    }
}
