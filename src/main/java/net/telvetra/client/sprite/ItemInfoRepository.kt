package net.telvetra.client.sprite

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
            val t = Tokens(text)
            do {
                val tok = t.next() ?: return emptyMap()
            } while (tok != "tbl" || t.peek() != "=")
            if (t.next() != "=" || t.next() != "{") return emptyMap()
            val out = HashMap<Int, Info>()
            while (true) {
                val tok = t.next() ?: break
                if (tok == "}") break
                if (tok != "[") continue
                val id = t.next()?.toIntOrNull() ?: break
                if (t.next() != "]" || t.next() != "=" || t.next() != "{") break
                val fields = HashMap<String, Any>()
                while (true) {
                    val key = t.next() ?: break
                    if (key == "}") break
                    if (key == "," || t.next() != "=") continue
                    val v = t.next() ?: break
                    fields[key] = if (v == "{") {
                        generateSequence { t.next() }.takeWhile { it != "}" }.filter { it != "," }
                            .map { it.removePrefix("\"") }.toList()
                    } else {
                        v.removePrefix("\"")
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
                    slotCount = str("slotCount").toIntOrNull() ?: 0,
                )
            }
            return out
        }
    }

    /**
     * Lua tokens: punctuation, names, numbers, and strings (returned with a leading `"` so an
     * empty or `}` string is not taken for punctuation). Comments are skipped.
     */
    private class Tokens(private val s: String) {
        private var i = 0
        private var peeked: String? = null

        fun peek(): String? = peeked ?: read().also { peeked = it }

        fun next(): String? = peek().also { peeked = null }

        private fun read(): String? {
            while (i < s.length) {
                val c = s[i]
                when {
                    c.isWhitespace() -> i++
                    s.startsWith("--", i) -> i = s.indexOf('\n', i).let { if (it < 0) s.length else it }
                    c == '"' || c == '\'' -> return readString(c)
                    c.isLetterOrDigit() || c == '_' || c == '-' -> {
                        val start = i
                        while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_' || s[i] == '.' || s[i] == '-')) i++
                        return s.substring(start, i)
                    }
                    else -> { i++; return c.toString() }
                }
            }
            return null
        }

        private fun readString(q: Char): String {
            val sb = StringBuilder("\"")
            i++
            while (i < s.length && s[i] != q) {
                if (s[i] == '\\' && i + 1 < s.length) {
                    i++
                    sb.append(if (s[i] == 'n') '\n' else s[i])
                } else {
                    sb.append(s[i])
                }
                i++
            }
            i++
            return sb.toString()
        }
    }
}
