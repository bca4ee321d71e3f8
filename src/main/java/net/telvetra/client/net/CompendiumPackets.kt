package net.telvetra.client.net

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Locale

/**
 * Wire codecs for the server compendium packets (0x0BA4..0x0BA7). Requests are built
 * little-endian over a [java.nio.ByteBuffer]; replies are read through [PacketBuffer].
 *
 * Layout:
 * ```
 *  CZ_COMPENDIUM_MOB            : cmd s | mobId Li  (req)
 *  ZC_COMPENDIUM_MOB            : cmd s | len s  mobId Li level s hp Li
 *                                  atkMin s atkMax s def s mdef s baseExp Li jobExp Li
 *                                  str s agi s vit s int s dex s luk s
 *                                  size race element eleLv  name[48] sprite[32]
 *                                  dropCount nSpawn  drop[9]  spawn[18]   (varlen)
 *  CZ_COMPENDIUM_ITEM_DROPPERS  : cmd s | item Li  (req)
 *  ZC_COMPENDIUM_ITEM_DROPPERS  : cmd s | len s  item Li count s dropper[56] (varlen)
 * ```
 *
 * HP and the EXP fields are unsigned 32-bit values surfaced as [Long]s. [MobDetail.sprite] is
 * surfaced raw; prefer [MobDetail.name] for display.
 */
object CompendiumPackets {

    const val CZ_COMPENDIUM_MOB = 2980           // client→server, 6 bytes, 0x0BA4
    const val ZC_COMPENDIUM_MOB = 2981           // server→client, varlen,  0x0BA5
    const val CZ_COMPENDIUM_ITEM_DROPPERS = 2982 // client→server, 6 bytes, 0x0BA6
    const val ZC_COMPENDIUM_ITEM_DROPPERS = 2983 // server→client, varlen, 10+56n, 0x0BA7

    /** Fixed-prefix length before the drop array: cmd2+len2+mobId4+level2+hp4+atk4+def2+mdef2+baseExp4+jobExp4+stats12(=6×2)+4×1+name48+sprite32+2×1 = 128. */
    const val MOB_HEADER = 128
    /** Per-drop record: nameid Li(4) + rate Li(4) + mvp B(1) = 9. */
    const val DROP_STRIDE = 9
    /** Per-spawn record: map[16] + qty s(2) = 18. */
    const val SPAWN_STRIDE = 18
    /** Per-dropper record: mob_id Li(4) + rate Li(4) + name[48] = 56. */
    const val DROPPER_STRIDE = 56
    /** Header before the dropper array: cmd2 + len2 + item4 + count2 = 10. */
    const val DROPPERS_HEADER = 10

    const val NAME_LEN = 48
    const val SPRITE_LEN = 32
    const val MAP_LEN = 16

    /** One drop row: an item this monster can yield, with its drop rate (basis 10000). */
    data class Drop(val nameid: Int, val rate: Int, val mvp: Boolean)

    /** One spawn row: a map where this monster appears, with the per-map quantity. */
    data class Spawn(val map: String, val qty: Int)

    /** Full bestiary record for one MobID. */
    data class MobDetail(
        val mobId: Int,
        val level: Int,
        val hp: Long,
        val atkMin: Int,
        val atkMax: Int,
        val def: Int,
        val mdef: Int,
        val baseExp: Long,
        val jobExp: Long,
        val str: Int,
        val agi: Int,
        val vit: Int,
        val int: Int,
        val dex: Int,
        val luk: Int,
        val size: Int,
        val race: Int,
        val element: Int,
        val eleLv: Int,
        val name: String,
        val sprite: String,
        val drops: List<Drop>,
        val spawns: List<Spawn>,
    ) {
        val sizeLabel: String get() = sizeName(size)
        val raceLabel: String get() = raceName(race)
        val elementLabel: String get() = elementName(element)
        /** Sum of per-map quantity across the spawns delivered in this record. */
        val spawnTotal: Int get() = spawns.sumOf { it.qty }
    }

    /** One (mob, drop-rate) row in [ItemDroppers], with a display-ready [name]. */
    data class Dropper(val mobId: Int, val rate: Int, val name: String)

    /** Every monster that drops [itemId]. */
    data class ItemDroppers(val itemId: Int, val droppers: List<Dropper>)

    /** `CZ_COMPENDIUM_MOB` (len 6). */
    fun buildMobQuery(mobId: Int): ByteArray {
        /**
         * Exactly 2 command bytes plus 4 id bytes, so array() returns the whole request with
         * nothing to trim.
         */
        val buf = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(CZ_COMPENDIUM_MOB.toShort())
        buf.putInt(mobId)
        return buf.array()
    }

    /** `CZ_COMPENDIUM_ITEM_DROPPERS` (len 6). */
    fun buildItemDroppersQuery(itemId: Int): ByteArray {
        val buf = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(CZ_COMPENDIUM_ITEM_DROPPERS.toShort())
        buf.putInt(itemId)
        return buf.array()
    }

    /** Parse `ZC_COMPENDIUM_MOB` (varlen). Returns null if shorter than [MOB_HEADER] or the
     *  length doesn't check out; reads only the drop/spawn records the buffer actually
     *  contains, so a short batch can't overrun. */
    fun parseMob(packet: ByteArray): MobDetail? {
        // Checking the raw size before wrapping guarantees the fixed 128-byte prefix can be read
        // without running past the array.
        if (packet.size < MOB_HEADER) return null
        val p = PacketBuffer.wrap(packet)
        if (p.readU16() != ZC_COMPENDIUM_MOB) return null
        val len = p.readU16()
        // The declared length must equal the array size exactly, so a packet with extra or missing
        // bytes is rejected rather than partly parsed.
        if (len != packet.size || len < MOB_HEADER) return null

        // Unsigned 32-bit ids above Int.MAX_VALUE come out negative after toInt().
        val mobId = p.readU32().toInt()
        val level = p.readU16()
        val hp = p.readU32()
        val atkMin = p.readU16()
        val atkMax = p.readU16()
        val def = p.readU16()
        val mdef = p.readU16()
        val baseExp = p.readU32()
        val jobExp = p.readU32()
        // The six stats are read as signed 16-bit, unlike the unsigned level/atk/def fields above.
        val str = p.readI16().toInt()
        val agi = p.readI16().toInt()
        val vit = p.readI16().toInt()
        val int = p.readI16().toInt()
        val dex = p.readI16().toInt()
        val luk = p.readI16().toInt()
        val size = p.readU8()
        val race = p.readU8()
        val element = p.readU8()
        val eleLv = p.readU8()
        val name = p.readFixedString(NAME_LEN, latin1)
        val sprite = p.readFixedString(SPRITE_LEN, latin1)
        val dropCount = p.readU8()
        val spawnCount = p.readU8()

        // Snapshot of the bytes left after the prefix; the drop loop checks against it
        // cumulatively, so record i needs (i+1)×9 bytes, e.g. 20 bytes allow 2 drops.
        val available = p.remaining
        val drops = ArrayList<Drop>(dropCount)
        for (i in 0 until dropCount) {
            // A declared dropCount larger than the payload yields fewer drops instead of failing.
            if (available < (i + 1) * DROP_STRIDE) break     // stay within the buffer
            val nameid = p.readU32().toInt()
            val rate = p.readU32().toInt()
            val mvp = p.readU8() != 0
            drops.add(Drop(nameid, rate, mvp))
        }
        val spawns = ArrayList<Spawn>(spawnCount)
        for (i in 0 until spawnCount) {
            // Uses the live remaining count because the drops have already consumed bytes; if the
            // drop loop stopped early, fewer than 9 bytes are left, so no spawns are read.
            if (p.remaining < SPAWN_STRIDE) break            // truncated → no more spawns
            val map = p.readFixedString(MAP_LEN, latin1)
            val qty = p.readU16()
            spawns.add(Spawn(map, qty))
        }

        return MobDetail(
            mobId, level, hp, atkMin, atkMax, def, mdef, baseExp, jobExp,
            str, agi, vit, int, dex, luk, size, race, element, eleLv,
            name, sprite, drops, spawns,
        )
    }

    /** Parse `ZC_COMPENDIUM_ITEM_DROPPERS` (varlen). Returns null if shorter than [DROPPERS_HEADER]
     *  or the length doesn't check out; reads only the records the buffer holds. */
    fun parseItemDroppers(packet: ByteArray): ItemDroppers? {
        if (packet.size < DROPPERS_HEADER) return null
        val p = PacketBuffer.wrap(packet)
        if (p.readU16() != ZC_COMPENDIUM_ITEM_DROPPERS) return null
        val len = p.readU16()
        // Same exact-length rule as parseMob; a valid packet is 10+56×count bytes, e.g. 122 for 2
        // droppers.
        if (len != packet.size || len < DROPPERS_HEADER) return null

        val itemId = p.readU32().toInt()
        val count = p.readU16()

        val available = p.remaining
        val droppers = ArrayList<Dropper>(count)
        for (i in 0 until count) {
            // Record i needs (i+1)×56 bytes after the header, so an overstated count is cut to
            // what the buffer holds.
            if (available < (i + 1) * DROPPER_STRIDE) break  // stay within the buffer
            val mobId = p.readU32().toInt()
            val rate = p.readU32().toInt()
            val name = p.readFixedString(NAME_LEN, latin1)
            droppers.add(Dropper(mobId, rate, name))
        }
        return ItemDroppers(itemId, droppers)
    }

    /** Basis-10000 drop rate → percent string. */
    fun formatRate(rate: Int): String {
        // Rate is basis 10000, so 250 → 2.5 and 5 → 0.05.
        val pct = rate / 100.0
        return when {
            // Whole or ≥10 percents drop decimals: 1234 → "12%", 100 → "1%"; 250 → "2.5%", 5 →
            // "0.05%". Locale.US keeps the dot as decimal separator.
            pct >= 10.0 || pct == pct.toInt().toDouble() -> "%.0f%%".format(Locale.US, pct)
            pct >= 1.0 -> "%.1f%%".format(Locale.US, pct)
            else -> "%.2f%%".format(Locale.US, pct)
        }
    }

    /**
     * Codes outside the table fall back to the first label instead of failing.
     */
    fun sizeName(size: Int): String = when (size) {
        0 -> "Small"; 1 -> "Medium"; 2 -> "Large"
        else -> "Small"
    }

    fun raceName(race: Int): String = when (race) {
        0 -> "Formless"; 1 -> "Undead"; 2 -> "Brute"; 3 -> "Plant"; 4 -> "Insect"
        5 -> "Fish"; 6 -> "Demon"; 7 -> "Demihuman"; 8 -> "Angel"; 9 -> "Dragon"
        else -> "Formless"
    }

    fun elementName(ele: Int): String = when (ele) {
        0 -> "Neutral"; 1 -> "Water"; 2 -> "Earth"; 3 -> "Fire"; 4 -> "Wind"
        5 -> "Poison"; 6 -> "Holy"; 7 -> "Shadow"; 8 -> "Ghost"; 9 -> "Undead"
        else -> "Neutral"
    }

    // Fixed-width names on the wire are decoded as ISO-8859-1.
    private val latin1: Charset = Charset.forName("ISO-8859-1")
}
