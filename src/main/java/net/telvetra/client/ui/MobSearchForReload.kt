package net.telvetra.client.ui

import net.telvetra.client.data.NaviSearchResult

/** Mob search + count for the filtered side-list reload loop. */
fun CompendiumOverlay.searchMobsForReload(q: String): Pair<List<NaviSearchResult>, Int> {
    val list = navigation.searchMobs(q)
    // With a query, the count is all unique mobs, not the match count.
    return list to (if (q.isBlank()) list.size else navigation.uniqueMobs().size)
}
