package net.telvetra.client.data

/**
 * Maps the game marks as indoor although their names carry no `_in`/`_cas` suffix. Routes keep
 * walks on them to same-room limits and avoid passing through them.
 */
internal object IndoorRswTable {
    private val INDOOR = setOf(
        "prt_church",
        "prt_castle",
        "gef_tower",
        "alde_alche",
        "yuno_pre",
    )

    fun isIndoor(map: String): Boolean = NavigationRepository.normalizeMap(map) in INDOOR
}
