package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap

/**
 * The items of one container, keyed by their server index. The map session writes it while the
 * UI reads it, hence the concurrent map.
 */
class InventoryStore {
    private val items = ConcurrentHashMap<Int, InventoryPackets.InvItem>()

    operator fun get(index: Int): InventoryPackets.InvItem? = items[index]

    /** Replaces any stack already at the item's index. */
    fun put(item: InventoryPackets.InvItem) {
        items[item.index] = item
    }

    fun clear() = items.clear()
}
