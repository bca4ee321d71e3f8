package net.telvetra.client.data

/**
 * Reads the Navi_* tables, Lua source text of the form `Name = { { a, b, "c", ... }, ... }`.
 * Each inner table is one row; tables nested inside a row are flattened into it, and keys
 * (`k =` or `[k] =`) are dropped, so a row is its values in order.
 *
 * Navi_Distance and Navi_NpcDistance rows are `map, id, x, y` followed by peers of three values
 * `kind, warpId, cost` (written flat or as `{ "E", 5002, 31 }`), kind being "E" or "P".
 */
internal object NavigationLuaParser {
    private const val DISTANCE_TABLE = "Navi_Distance"
    private const val NPC_DISTANCE_TABLE = "Navi_NpcDistance"

    /** Rows of [table] in [text]; empty when the table is absent. */
    fun parseFlatRows(text: String, table: String): List<List<Any?>> {
        val start = Regex("(?<![A-Za-z0-9_])" + Regex.escape(table) + "\\s*=\\s*\\{").find(text)
            ?: return emptyList()
        val lexer = Lexer(text, start.range.last + 1)
        val rows = ArrayList<List<Any?>>()
        var row: ArrayList<Any?>? = null
        var depth = 1
        while (depth > 0) {
            val tok = lexer.next() ?: break
            when (tok) {
                Punct('{') -> if (++depth == 2) row = ArrayList()
                Punct('}') -> if (--depth == 1) {
                    row?.let(rows::add)
                    row = null
                }
                Punct('[') -> lexer.skipPast(']')
                is Value -> {
                    // A value followed by '=' is a key, not a cell.
                    if (!lexer.nextIsAssign()) row?.add(tok.v)
                }
            }
        }
        return rows
    }

    fun asString(cell: Any?): String = when (cell) {
        null -> ""
        is Double -> if (cell % 1.0 == 0.0) cell.toLong().toString() else cell.toString()
        else -> cell.toString()
    }

    fun asLong(cell: Any?): Long = when (cell) {
        is Number -> cell.toLong()
        is String -> cell.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
        else -> 0L
    }

    fun asInt(cell: Any?): Int = asLong(cell).toInt()

    /** Navi_Distance peers by source gid, rows of one gid merged. */
    fun parseNaviDistance(text: String): Map<Long, List<NaviDistPeer>> {
        val out = HashMap<Long, MutableList<NaviDistPeer>>()
        for (row in parseFlatRows(text, DISTANCE_TABLE)) {
            if (row.size < 4) continue
            out.getOrPut(asLong(row[1])) { ArrayList() }.addAll(peers(row))
        }
        return out
    }

    /** (map, x, y) of each Navi_Distance source gid, used to match gids to Navi_Link warps. */
    fun parseNaviDistanceGidCoords(text: String): Map<Long, Triple<String, Int, Int>> {
        val out = HashMap<Long, Triple<String, Int, Int>>()
        for (row in parseFlatRows(text, DISTANCE_TABLE)) {
            if (row.size < 4) continue
            val map = asString(row[0]).trim()
            if (map.isNotEmpty()) out[asLong(row[1])] = Triple(map, asInt(row[2]), asInt(row[3]))
        }
        return out
    }

    /** Warps into each NPC's room by NPC id; the peer kind and cost are not needed here. */
    fun parseNaviNpcDistance(text: String): Map<Long, List<NaviNpcEntrance>> {
        val out = HashMap<Long, MutableList<NaviNpcEntrance>>()
        for (row in parseFlatRows(text, NPC_DISTANCE_TABLE)) {
            if (row.size < 4) continue
            out.getOrPut(asLong(row[1])) { ArrayList() }.addAll(peers(row).map { NaviNpcEntrance(it.toWarpId) })
        }
        return out
    }

    private fun peers(row: List<Any?>): List<NaviDistPeer> {
        val out = ArrayList<NaviDistPeer>()
        var i = 4
        while (i + 2 < row.size) {
            val kind = NaviDistPeer.Kind.entries.firstOrNull { it.name.equals(asString(row[i]).trim(), true) }
            if (kind != null) out.add(NaviDistPeer(kind, asLong(row[i + 1]), asInt(row[i + 2])))
            i += 3
        }
        return out
    }

    internal data class Punct(val c: Char)

    internal class Value(val v: Any?)

    /**
     * Lua tokens: punctuation, strings, numbers and names; comments and whitespace skipped. The item
     * info table is read with it too.
     */
    internal class Lexer(private val s: String, private var pos: Int) {
        fun next(): Any? {
            skipBlank()
            if (pos >= s.length) return null
            val c = s[pos]
            return when {
                c == '"' || c == '\'' -> Value(readString(c))
                c.isDigit() || (c == '-' || c == '.') && pos + 1 < s.length && s[pos + 1].isDigit() -> Value(readNumber())
                c.isLetter() || c == '_' -> {
                    val begin = pos
                    while (pos < s.length && (s[pos].isLetterOrDigit() || s[pos] == '_')) pos++
                    when (val name = s.substring(begin, pos)) {
                        "true" -> Value(true)
                        "false" -> Value(false)
                        "nil" -> Value(null)
                        else -> Value(name)
                    }
                }
                else -> Punct(c).also { pos++ }
            }
        }

        /** True when the next token is a single '=' (so the value just read was a key). */
        fun nextIsAssign(): Boolean {
            skipBlank()
            return pos < s.length && s[pos] == '=' && s.getOrNull(pos + 1) != '='
        }

        fun skipPast(end: Char) {
            while (true) {
                val tok = next() ?: return
                if (tok == Punct(end)) return
            }
        }

        private fun skipBlank() {
            while (pos < s.length) {
                when {
                    s[pos].isWhitespace() -> pos++
                    s.startsWith("--[[", pos) -> pos = s.indexOf("]]", pos).let { if (it < 0) s.length else it + 2 }
                    s.startsWith("--", pos) -> pos = s.indexOf('\n', pos).let { if (it < 0) s.length else it + 1 }
                    else -> return
                }
            }
        }

        private fun readString(quote: Char): String {
            val sb = StringBuilder()
            pos++
            while (pos < s.length && s[pos] != quote) {
                var c = s[pos++]
                if (c == '\\' && pos < s.length) {
                    c = s[pos++]
                    when {
                        c == 'n' -> c = '\n'
                        c == 't' -> c = '\t'
                        c == 'r' -> c = '\r'
                        c.isDigit() -> {
                            // \ddd: up to three decimal digits give the character code.
                            val begin = pos - 1
                            while (pos < s.length && pos - begin < 3 && s[pos].isDigit()) pos++
                            c = s.substring(begin, pos).toInt().toChar()
                        }
                    }
                }
                sb.append(c)
            }
            pos++
            return sb.toString()
        }

        private fun readNumber(): Any {
            val begin = pos
            pos++
            while (pos < s.length && (s[pos].isLetterOrDigit() || s[pos] == '.' ||
                    (s[pos] == '-' || s[pos] == '+') && s[pos - 1].lowercaseChar() == 'e' && !s.startsWith("0x", begin))
            ) {
                pos++
            }
            val raw = s.substring(begin, pos)
            val neg = raw.startsWith('-')
            val body = raw.removePrefix("-")
            if (body.startsWith("0x", ignoreCase = true)) {
                val v = body.substring(2).toLongOrNull(16) ?: 0L
                return if (neg) -v else v
            }
            return raw.toLongOrNull() ?: raw.toDoubleOrNull() ?: 0L
        }
    }
}
