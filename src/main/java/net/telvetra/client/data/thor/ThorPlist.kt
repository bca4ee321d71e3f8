package net.telvetra.client.data.thor

/**
 * Parses a `plist.txt` patch list: each data line is `patch-number patch-name`
 * (whitespace-separated); empty lines and lines starting with `//` are skipped.
 * Returns all well-formed rows, ascending by id.
 */
object ThorPlist {
    data class PatchInfo(val id: Int, val fileName: String)

    fun parse(content: String): List<PatchInfo> {
        val out = ArrayList<PatchInfo>()
        for (rawLine in content.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("//")) continue
            val parts = line.split(Regex("\\s+"), limit = 2)
            if (parts.size < 2) continue
            val id = parts[0].toIntOrNull() ?: continue
            val fileName = parts[1].trim()
            if (fileName.isEmpty()) continue
            out += PatchInfo(id, fileName)
        }
        out.sortBy { it.id }
        return out
    }
}
