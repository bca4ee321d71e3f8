package net.telvetra.client.data.thor

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater

import net.telvetra.client.world.RoReader

/**
 * Parses and extracts THOR `.thor` patch archives.
 *
 * Supports two modes:
 * - `0x21` single-file
 * - `0x30` multi-file via zlib-compressed file table
 *
 * Header layout (little-endian):
 * ```
 * 0   signature[24]              "ASSF (C) 2007 Aeomin DEV"
 * 24  mergeGrf (1)               1 = payload is to be merged into the target GRF
 * 25  fileCount (4)
 * 29  mode (2)
 * 31  grfNameLen (1), targetGrfName[grfNameLen]
 * ...payload
 * ```
 *
 * In multi-file mode the payload starts with `{ u32 tableSizeCompressed; u32 tableOffset }`.
 * The zlib-inflated table is a run of `fileCount` entries of
 * `{ byte relStrLen; char relStr[relStrLen]; byte flags; if
 * !(flags&REMOVE): u32 offset, u32 sizeCompressed, u32 sizeUncompressed }`.
 *
 * The reader keeps the raw archive bytes in memory and extracts individual
 * entries on demand.
 */
class ThorArchive private constructor(
    private val data: ByteArray,
    val mergeIntoGrf: Boolean,
    val targetGrfName: String,
    val entries: List<Entry>,
) {
    data class Entry(
        val relativePath: String,
        /** True when the patch records a tombstone — the file must be removed. */
        val isRemoved: Boolean,
        /** Stream offset of the compressed payload; meaningless when [isRemoved]. */
        val offset: Long,
        val sizeCompressed: Int,
        val size: Int,
    )

    fun readContent(entry: Entry): ByteArray {
        require(!entry.isRemoved) { "removed entry has no payload: ${entry.relativePath}" }
        require(entry.sizeCompressed >= 0 && entry.size >= 0) { "bad sizes for ${entry.relativePath}" }
        if (entry.sizeCompressed == 0) return ByteArray(0)
        val end = entry.offset + entry.sizeCompressed
        require(entry.offset >= 0 && end <= data.size) { "payload out of range for ${entry.relativePath}" }
        // A payload that inflates short of its declared size is refused, not returned as the file.
        return inflate(data, entry.offset.toInt(), entry.sizeCompressed, entry.size)
            ?.takeIf { entry.size == 0 || it.size == entry.size }
            ?: throw IllegalArgumentException("inflate failed: ${entry.relativePath}")
    }

    companion object {
        private const val MAGIC = "ASSF (C) 2007 Aeomin DEV"
        private const val MODE_SINGLE: Short = 0x21
        private const val MODE_MULTI: Short = 0x30
        private const val FLAG_REMOVE = 0x01

        /** Largest possible file-table entry: length byte, name, flags byte and three u32 fields. */
        private const val MAX_TABLE_ENTRY_SIZE = 1 + 0xFF + 1 + 12

        /** Initial output buffer size when inflating; grows as data is actually produced. */
        private const val INFLATE_CHUNK = 4096

        fun open(file: File): ThorArchive = open(file.readBytes())

        fun open(bytes: ByteArray): ThorArchive {
            require(bytes.size >= 32) { "THOR too small" }
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

            val magicBytes = ByteArray(MAGIC.length)
            buf.get(magicBytes)
            val magic = String(magicBytes, Charsets.US_ASCII)
            require(magic == MAGIC) { "THOR bad signature \"$magic\"" }

            val mergeIntoGrf = (buf.get().toInt() and 0xFF) == 1
            val fileCount = buf.int
            require(fileCount >= 0) { "THOR bad file count" }
            val mode = buf.short
            val grfNameLen = buf.get().toInt() and 0xFF
            require(buf.remaining() >= grfNameLen) { "THOR truncated GRF name" }
            val nameBytes = ByteArray(grfNameLen)
            if (grfNameLen > 0) buf.get(nameBytes)
            val targetGrfName = decodeName(nameBytes)

            val entries = when (mode) {
                MODE_SINGLE -> parseSingle(buf)
                MODE_MULTI -> parseMulti(buf, bytes, fileCount)
                else -> throw IllegalArgumentException("THOR unsupported mode 0x${mode.toString(16)}")
            }

            return ThorArchive(bytes, mergeIntoGrf, targetGrfName, entries)
        }

        private fun parseSingle(buf: ByteBuffer): List<Entry> {
            require(buf.remaining() >= 1) { "THOR truncated single-file header" }
            buf.get() // skipped header byte
            require(buf.remaining() >= 8 + 1) { "THOR truncated single-file entry" }
            val sizeCompressed = buf.int
            val size = buf.int
            val len = buf.get().toInt() and 0xFF
            require(buf.remaining() >= len) { "THOR truncated single-file name" }
            val nameBytes = ByteArray(len)
            if (len > 0) buf.get(nameBytes)
            val path = decodeName(nameBytes)
            val offset = buf.position().toLong()
            return listOf(Entry(path, isRemoved = false, offset, sizeCompressed, size))
        }

        private fun parseMulti(buf: ByteBuffer, data: ByteArray, fileCount: Int): List<Entry> {
            require(buf.remaining() >= 8) { "THOR truncated multi-file header" }
            val tableSizeComp = buf.int
            val tableOffset = buf.int.toLong() and 0xFFFFFFFFL
            require(tableSizeComp >= 0) { "THOR bad table size" }
            val tableEnd = tableOffset + tableSizeComp
            require(tableEnd <= data.size) { "THOR table out of range" }
            if (fileCount == 0 || tableSizeComp == 0) return emptyList()

            val tableLimit = minOf(fileCount.toLong() * MAX_TABLE_ENTRY_SIZE, Int.MAX_VALUE.toLong()).toInt()
            val dirBytes = inflate(data, tableOffset.toInt(), tableSizeComp, tableLimit)
                ?: throw IllegalArgumentException("THOR table inflate failed")

            val result = ArrayList<Entry>(fileCount)
            val dir = ByteBuffer.wrap(dirBytes).order(ByteOrder.LITTLE_ENDIAN)
            repeat(fileCount) {
                if (dir.remaining() < 2) return@repeat
                val relLen = dir.get().toInt() and 0xFF
                require(dir.remaining() >= relLen + 1) { "THOR truncated filetable entry" }
                val nameBytes = ByteArray(relLen)
                if (relLen > 0) dir.get(nameBytes)
                val flags = dir.get().toInt() and 0xFF
                val removed = (flags and FLAG_REMOVE) != 0
                if (removed) {
                    result += Entry(
                        relativePath = decodeName(nameBytes),
                        isRemoved = true,
                        offset = 0,
                        sizeCompressed = 0,
                        size = 0,
                    )
                } else {
                    require(dir.remaining() >= 12) { "THOR truncated filetable sizes" }
                    val offset = dir.int.toLong() and 0xFFFFFFFFL
                    val sizeCompressed = dir.int
                    val size = dir.int
                    result += Entry(
                        relativePath = decodeName(nameBytes),
                        isRemoved = false,
                        offset = offset,
                        sizeCompressed = sizeCompressed,
                        size = size,
                    )
                }
            }
            return result
        }

        /** Decodes an embedded filename as CP949; falls back to ISO-8859-1. */
        private fun decodeName(bytes: ByteArray): String {
            if (bytes.isEmpty()) return ""
            return runCatching { String(bytes, RoReader.CP949) }
                .getOrElse { String(bytes, Charsets.ISO_8859_1) }
        }

        private fun inflate(src: ByteArray, offset: Int, length: Int, expectedSize: Int): ByteArray? {
            if (length <= 0) return ByteArray(0)
            val inflater = Inflater()
            return try {
                inflater.setInput(src, offset, length)
                if (expectedSize > 0) {
                    var out = ByteArray(minOf(expectedSize, INFLATE_CHUNK))
                    var produced = 0
                    while (!inflater.finished() && produced < expectedSize) {
                        if (produced == out.size) {
                            out = out.copyOf(minOf(expectedSize.toLong(), out.size.toLong() * 2).toInt())
                        }
                        val n = inflater.inflate(out, produced, out.size - produced)
                        if (n == 0) break
                        produced += n
                    }
                    if (produced <= 0) null else if (produced == out.size) out else out.copyOf(produced)
                } else {
                    var out = ByteArray(INFLATE_CHUNK)
                    var produced = 0
                    while (!inflater.finished()) {
                        if (produced == out.size) out = out.copyOf(out.size * 2)
                        val n = inflater.inflate(out, produced, out.size - produced)
                        if (n == 0 && inflater.needsInput()) break
                        produced += n
                    }
                    if (produced <= 0) null else if (produced == out.size) out else out.copyOf(produced)
                }
            } catch (_: Throwable) {
                null
            } finally {
                inflater.end()
            }
        }

        /** True when [bytes] are at least 46 bytes long and start with a known GRF header signature. */
        fun looksLikeGrf(bytes: ByteArray): Boolean {
            if (bytes.size < 46) return false
            return startsWithAscii(bytes, "Master of Magic") || startsWithAscii(bytes, "Event Horizon")
        }

        private fun startsWithAscii(bytes: ByteArray, prefix: String): Boolean {
            if (bytes.size < prefix.length) return false
            for (i in prefix.indices) if (bytes[i] != prefix[i].code.toByte()) return false
            return true
        }
    }
}
