package net.telvetra.client.net

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Little-endian cursor over one packet's bytes: reads advance through a received packet, writes
 * fill a packet allocated at its exact size. Reading past the end throws
 * [java.nio.BufferUnderflowException]; callers check lengths first.
 */
class PacketBuffer private constructor(private val buf: ByteBuffer) {

    /** Bytes left after the cursor. */
    val remaining: Int get() = buf.remaining()

    fun readU8(): Int = buf.get().toInt() and 0xFF
    fun readU16(): Int = buf.getShort().toInt() and 0xFFFF
    fun readI16(): Short = buf.getShort()
    fun readI32(): Int = buf.getInt()
    fun readU32(): Long = buf.getInt().toLong() and 0xFFFFFFFFL

    fun skip(n: Int) {
        buf.position(buf.position() + n)
    }

    /**
     * Reads a [len]-byte field and always consumes all of it; the text ends at the first NUL, as
     * fixed-width fields are NUL-padded.
     */
    fun readFixedString(len: Int, charset: Charset): String {
        val raw = ByteArray(len).also { buf.get(it) }
        val end = raw.indexOf(0).let { if (it < 0) len else it }
        return String(raw, 0, end, charset)
    }

    fun writeU8(v: Int) {
        buf.put(v.toByte())
    }

    fun writeU16(v: Int) {
        buf.putShort(v.toShort())
    }

    fun writeI32(v: Int) {
        buf.putInt(v)
    }

    /** Only the low 32 bits go out, so ids above Int.MAX_VALUE keep their unsigned value. */
    fun writeU32(v: Long) {
        buf.putInt(v.toInt())
    }

    /** The whole backing array, as allocated or wrapped (not a copy). */
    fun array(): ByteArray = buf.array()

    /** A copy of the bytes written (or read) so far, up to the cursor. */
    fun asByteArray(): ByteArray = buf.array().copyOf(buf.position())

    companion object {
        fun wrap(bytes: ByteArray): PacketBuffer =
            PacketBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))

        fun allocate(size: Int): PacketBuffer =
            PacketBuffer(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN))
    }
}
