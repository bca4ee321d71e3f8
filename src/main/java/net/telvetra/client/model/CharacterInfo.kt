package net.telvetra.client.model

/** One character of the account as the char server lists it. */
data class CharacterInfo(
    val charId: Long,
    val name: String,
    val slot: Int,
    val jobId: Int,
    val baseLevel: Int,
    val mapName: String,
    val hair: Int = 0,
    val sex: Int = 0,
)
