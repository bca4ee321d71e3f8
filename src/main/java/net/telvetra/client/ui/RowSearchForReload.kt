package net.telvetra.client.ui

import net.telvetra.client.sprite.ItemInfoRepository

/**
 * Row search for the filtered side-list reload loop, using the local item info
 * repository (loaded on first use).
 */
fun CompendiumOverlay.searchRowsForReload(q: String): List<ItemInfoRepository.Entry> {
    // Must run before search so the first query sees loaded entries.
    itemInfo.ensureLoaded()
    return itemInfo.search(q)
}
