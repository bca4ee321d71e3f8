package net.telvetra.client.data

import java.io.File
import net.telvetra.client.world.RoReader

/**
 * The client's message table (`data/msgstringtable.txt`): one CP949 message per line, each ending
 * with '#'. Line N (1-based) holds message id N-1.
 */
internal object MsgStringTable {

    /** Messages in id order; a missing or unreadable file gives an empty table. */
    fun load(file: File?): List<String> {
        if (file == null || !file.isFile) return emptyList()
        val text = runCatching { String(file.readBytes(), RoReader.CP949) }.getOrNull() ?: return emptyList()
        return text.lines().map { it.removeSuffix("#") }
    }

    /** Message [id], or [fallback] when the table lacks it or the line is blank. */
    fun get(table: List<String>?, id: Int, fallback: String): String =
        table?.getOrNull(id)?.takeIf { it.isNotBlank() } ?: fallback
}
