/*
 * Encodes ranking-board requests and decodes the server's ranking list into typed rows, then
 * supplies display labels and score formatting for each board type. BOARDS gives the board ids and
 * titles. buildQuery sends a board id, and parseList turns the reply back into a RankingList whose
 * type keys typeLabel and scoreLabel.
 */
package net.telvetra.client.net

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Ranking board packets.
 *
 * CZ_RANKING_QUERY
 *   [0-1] id 0x0BA8, [2] board type, [3] padding.
 *
 * ZC_RANKING_LIST
 *   u16 id + u16 size + u8 type + u8 count + rows.
 *   Row (92B): u16 rank + u32 id + s16 classId + u16 level + u16 jobLevel +
 *              u32 score + u32 score2 + name[24] + sub[24] + extra[24].
 */
object RankingPackets {
    const val CZ_RANKING_QUERY = 0x0BA8
    const val ZC_RANKING_LIST  = 0x0BA9

    const val TYPE_CHARACTER  = 0
    const val TYPE_ZENY       = 1
    const val TYPE_DEATH      = 2
    const val TYPE_GUILD      = 3
    const val TYPE_BLACKSMITH = 4
    const val TYPE_ALCHEMIST  = 5
    const val TYPE_HOMUNCULUS = 6
    const val TYPE_MVP        = 7

    const val LIST_HEADER = 6
    /**
     * Matches the row layout: 2+4+2+2+2+4+4 bytes of numbers plus three 24-byte strings, or 20+72
     * = 92.
     */
    const val ROW_STRIDE  = 92
    const val NAME_LEN    = 24

    private val latin1: Charset = Charset.forName("ISO-8859-1")

    data class Board(val id: Int, val label: String)

    val BOARDS: List<Board> = listOf(
        Board(TYPE_CHARACTER, "Level"),
        Board(TYPE_ZENY, "Zeny"),
        Board(TYPE_DEATH, "Deaths"),
        Board(TYPE_GUILD, "Guild"),
        Board(TYPE_BLACKSMITH, "Blacksmith"),
        Board(TYPE_ALCHEMIST, "Alchemist"),
        Board(TYPE_HOMUNCULUS, "Homunculus"),
        Board(TYPE_MVP, "MVP")
    )

    data class Row(
        val rank: Int,
        val id: Int,
        val classId: Int,
        val level: Int,
        val jobLevel: Int,
        val score: Long,
        val score2: Long,
        val name: String,
        val sub: String,
        val extra: String
    )

    data class RankingList(val type: Int, val rows: List<Row>)

    /**
     * Gives four little-endian bytes: A8 0B for the id, the type's low byte, then a zero pad.
     */
    fun buildQuery(type: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).apply {
            putShort(CZ_RANKING_QUERY.toShort()); put(type.toByte()); put(0.toByte())
        }.array()

    /** Parse a full ZC_RANKING_LIST (id + size + body). Null if malformed/wrong id. */
    fun parseList(packet: ByteArray): RankingList? {
        if (packet.size < LIST_HEADER) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_RANKING_LIST) return null
        val size = r.readU16()
        // The declared size must equal the array length, so a list with count 2 should arrive as 6
        // + 2*92 = 190 bytes.
        if (size != packet.size || size < LIST_HEADER) return null
        val type  = r.readU8()
        val count = r.readU8()
        val rows = ArrayList<Row>(count)
        repeat(count) {
            // A truncated row is skipped, not failed; since nothing is read, every later iteration
            // skips too, so rows may be fewer than count.
            if (r.remaining < ROW_STRIDE) return@repeat
            rows += Row(
                rank     = r.readU16(),
                id       = r.readU32().toInt(),
                classId  = r.readI16().toInt(),
                level    = r.readU16(),
                jobLevel = r.readU16(),
                score    = r.readU32(),
                score2   = r.readU32(),
                name     = r.readFixedString(NAME_LEN, latin1),
                sub      = r.readFixedString(NAME_LEN, latin1),
                extra    = r.readFixedString(NAME_LEN, latin1)
            )
        }
        return RankingList(type, rows)
    }

    /**
     * An id not found in BOARDS falls back to "Ranking".
     */
    fun typeLabel(type: Int): String = BOARDS.firstOrNull { it.id == type }?.label ?: "Ranking"

    /**
     * Both smith boards share one score caption; unknown ids get "Score".
     */
    fun scoreLabel(type: Int): String = when (type) {
        TYPE_CHARACTER -> "Base Exp"
        TYPE_ZENY -> "Zeny"
        TYPE_DEATH -> "Deaths"
        TYPE_GUILD -> "Castles"
        TYPE_BLACKSMITH, TYPE_ALCHEMIST -> "Fame"
        TYPE_HOMUNCULUS -> "Intimacy"
        TYPE_MVP -> "Kills"
        else -> "Score"
    }

    /**
     * Groups digits with the default locale's separator, e.g. 1234567 as "1,234,567" in an English
     * locale.
     */
    fun formatScore(value: Long): String = "%,d".format(value)
}
