package net.telvetra.client.data

/** One search result row. */
data class NaviSearchResult(
    val type: Type,
    val id: Long,
    val classId: Int,
    val name: String,
    val mapName: String,
    val x: Int?,
    val y: Int?,
    val level: Int = 0,
    /** Sprite stem of the result; empty when not set. */
    val spriteStem: String = "",
) {
    /**
     * Declaration order fixes each value's ordinal and the order of entries().
     */
    enum class Type { NPC, MOB, MAP }
}
