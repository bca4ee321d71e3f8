/*
 * Builds THOR archives in memory for ThorTest. header writes the common prefix. single then adds
 * one entry record and its zlib data (mode 0x21). multi writes the zlib payloads first, then a
 * zlib-compressed entry table whose offsets point back at them (mode 0x30). All integers are
 * little-endian.
 */
package net.telvetra.client.data.thor

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater

/** Builds THOR patch archives in the layout ThorArchive reads. */
internal object ThorFixtures {
    /**
     * The output is trimmed to the byte count that deflate returns, and end() frees the native
     * deflater.
     */
    fun zlib(bytes: ByteArray): ByteArray {
        val d = Deflater().apply { setInput(bytes); finish() }
        val out = ByteArray(bytes.size + 64)
        return out.copyOf(d.deflate(out)).also { d.end() }
    }

    /**
     * Each buffer has a fixed size, so every put must add up to exactly that many bytes.
     */
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /** Signature, merge flag, file count, mode and target GRF name. */
    private fun header(fileCount: Int, mode: Int, grf: String): ByteArray {
        val name = grf.toByteArray()
        // The fixed part takes 32 bytes: the 24-byte signature, a merge flag of 1, a 4-byte count,
        // a 2-byte mode and a 1-byte name length. The name follows.
        return le(32 + name.size).put("ASSF (C) 2007 Aeomin DEV".toByteArray()).put(1)
            .putInt(fileCount).putShort(mode.toShort()).put(name.size.toByte()).put(name).array()
    }

    fun single(path: String, payload: ByteArray, grf: String = "data.grf"): ByteArray {
        val packed = zlib(payload)
        val name = path.toByteArray()
        // The entry holds a flag byte of 0, the packed size, the unpacked size, the name length
        // and the name, so 10 bytes plus the name.
        val entry = le(1 + 8 + 1 + name.size).put(0).putInt(packed.size).putInt(payload.size)
            .put(name.size.toByte()).put(name).array()
        return header(1, 0x21, grf) + entry + packed
    }

    /** A multi-file archive; a null payload is a removed entry. */
    fun multi(entries: List<Pair<String, ByteArray?>>): ByteArray {
        val head = header(entries.size, 0x30, "")
        // The first payload starts after the header and the 8-byte pair that gives the table's
        // size and offset.
        var offset = head.size + 8
        val payloads = ByteArrayOutputStream()
        val table = ByteArrayOutputStream()
        for ((path, payload) in entries) {
            val n = path.toByteArray()
            // Each table record starts with the name length, the name and a removed flag. A
            // removed entry (null payload) stores nothing more.
            table.write(n.size); table.write(n); table.write(if (payload == null) 1 else 0)
            if (payload != null) {
                val packed = zlib(payload)
                // Kept entries add their offset in the archive, the packed size and the real size.
                table.write(le(12).putInt(offset).putInt(packed.size).putInt(payload.size).array())
                payloads.write(packed)
                offset += packed.size
            }
        }
        val packedTable = zlib(table.toByteArray())
        // After the loop, offset points just past the last payload, which is where the packed
        // table is appended.
        return head + le(8).putInt(packedTable.size).putInt(offset).array() + payloads.toByteArray() + packedTable
    }
}
