package net.telvetra.client.sprite

import net.telvetra.client.data.NavigationLuaParser
import net.telvetra.client.data.NavigationLuaParser.Lexer
import net.telvetra.client.data.NavigationLuaParser.Punct
import net.telvetra.client.data.NavigationLuaParser.Value
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.net.InventoryPackets
import net.telvetra.client.world.RoReader

/**
 * Item names, icon resource names, descriptions and slot counts from the client's item info
 * table (`System/itemInfo.lua`), read on first use.
 */
class ItemInfoRepository(
    private val dataStore: RemoteDataStore,
) {
    data class Entry(val itemId: Int, val name: String)

    /** One table row; the description lists hold the tooltip lines as written. */
    data class Info(
        val displayName: String = "",
        val resourceName: String = "",
        val unidentDisplayName: String = "",
        val unidentResourceName: String = "",
        val description: List<String> = emptyList(),
        val unidentDescription: List<String> = emptyList(),
        val slotCount: Int = 0,
    )

    @Volatile
    private var table: Map<Int, Info>? = null

    /** A missing or unreadable table loads as empty, so lookups fall back instead of retrying. */
    @Synchronized
    fun ensureLoaded() {
        if (table != null) return
        table = runCatching {
            dataStore.ensureFile(PATH)?.let { parse(String(it.readBytes(), RoReader.CP949)) }
        }.getOrNull() ?: emptyMap()
    }

    private fun rows(): Map<Int, Info> = table ?: run { ensureLoaded(); table!! }

    /** Items whose identified name contains [q] (any case), or whose id is [q], by id. */
    fun search(q: String): List<Entry> {
        val needle = q.trim()
        return rows().entries
            .filter { it.value.displayName.contains(needle, ignoreCase = true) || it.key.toString() == needle }
            .sortedBy { it.key }
            .map { Entry(it.key, it.value.displayName) }
    }

    /** Unknown ids give an empty row: no slots, no description. */
    fun info(itemId: Int): Info = rows()[itemId] ?: Info()

    fun itemName(item: InventoryPackets.InvItem): String =
        itemName(item.itemId, item.identified, item.refine, item.cards)

    /**
     * Identified items read "+7 Name [3]": refine prefix, then the slot count. Inserted cards are
     * not named here; the item card lists them in its own row.
     */
    fun itemName(itemId: Int, identified: Boolean, refine: Int, cards: IntArray): String {
        val name = displayName(itemId, identified)
        if (!identified) return name
        val slots = info(itemId).slotCount
        return buildString {
            if (refine > 0) append('+').append(refine).append(' ')
            append(name)
            if (slots > 0) append(" [").append(slots).append(']')
        }
    }

    fun resourceName(itemId: Int, identified: Boolean): String {
        val i = info(itemId)
        return (if (identified) i.resourceName else i.unidentResourceName).ifEmpty { i.resourceName }
    }

    fun displayName(itemId: Int, identified: Boolean): String {
        val i = info(itemId)
        return (if (identified) i.displayName else i.unidentDisplayName)
            .ifEmpty { i.displayName }
            .ifEmpty { "Item $itemId" }
    }

    companion object {
        private const val PATH = "System/itemInfo.lua"

        /**
         * Reads `tbl = { [id] = { key = "text" | number | { "line", ... }, ... }, ... }`; whatever
         * follows the table (helper functions) is ignored.
         */
        internal fun parse(text: String): Map<Int, Info> {
            val t = Lexer(text, 0)
            do {
                val tok = t.next() ?: return emptyMap()
            } while (!(tok is Value && tok.v == "tbl" && t.nextIsAssign()))
            if (t.next() != Punct('=') || t.next() != Punct('{')) return emptyMap()
            val out = HashMap<Int, Info>()
            while (true) {
                val tok = t.next() ?: break
                if (tok == Punct('}')) break
                if (tok != Punct('[')) continue
                val id = ((t.next() as? Value)?.v as? Long)?.toInt() ?: break
                if (t.next() != Punct(']') || t.next() != Punct('=') || t.next() != Punct('{')) break
                val fields = HashMap<String, Any?>()
                while (true) {
                    val key = t.next() ?: break
                    if (key == Punct('}')) break
                    if (key !is Value || t.next() != Punct('=')) continue
                    val v = t.next() ?: break
                    fields[key.v.toString()] = if (v == Punct('{')) {
                        generateSequence { t.next() }.takeWhile { it != Punct('}') }.filterIsInstance<Value>()
                            .map { NavigationLuaParser.asString(it.v) }.toList()
                    } else {
                        (v as? Value)?.v
                    }
                }
                fun str(k: String) = fields[k] as? String ?: ""
                @Suppress("UNCHECKED_CAST")
                fun lines(k: String) = fields[k] as? List<String> ?: emptyList()
                out[id] = Info(
                    displayName = str("identifiedDisplayName"),
                    resourceName = str("identifiedResourceName"),
                    unidentDisplayName = str("unidentifiedDisplayName"),
                    unidentResourceName = str("unidentifiedResourceName"),
                    description = lines("identifiedDescriptionName"),
                    unidentDescription = lines("unidentifiedDescriptionName"),
                    slotCount = NavigationLuaParser.asInt(fields["slotCount"]),
                )
            }
            return out
        }
    }
}
