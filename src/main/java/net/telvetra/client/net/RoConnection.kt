package net.telvetra.client.net

import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A blocking-IO connection layer. One instance holds exactly one TCP socket to a
 * Ragnarok server.
 */
class RoConnection(
    private val host: String,
    private val port: Int,
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) : Closeable {

    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null
    private val closed = AtomicBoolean(false)

    /**
     * This is local state only. It turns false after close(), not when the peer drops.
     */
    val isConnected: Boolean get() = socket?.isConnected == true && !closed.get()

    fun connect() {
        check(socket == null) { "already connected" }
        val s = Socket()
        // Small packets go out at once instead of waiting for Nagle coalescing.
        s.tcpNoDelay = true
        s.keepAlive = true
        // The timeout is set before connecting, so even the first read throws
        // SocketTimeoutException after readTimeoutMs of silence.
        s.soTimeout = readTimeoutMs
        s.connect(InetSocketAddress(host, port), connectTimeoutMs)
        socket = s
        input = DataInputStream(s.getInputStream())
        output = s.getOutputStream()
    }

    /** Set the SO_TIMEOUT used by subsequent reads (e.g. a short poll timeout) */
    fun setReadTimeoutMs(ms: Int) { socket?.soTimeout = ms }

    /** Bytes readable without blocking. Used to poll for inbound packets */
    fun available(): Int = try { input?.available() ?: 0 } catch (e: Exception) { 0 }

    fun write(data: ByteArray) {
        val out = output ?: error("not connected")
        out.write(data)
        out.flush()
    }

    fun readFully(len: Int): ByteArray {
        val ins = input ?: error("not connected")
        // Blocks until len bytes arrive; end of stream throws EOFException. A len of 0 returns an
        // empty array.
        return ByteArray(len).also { ins.readFully(it) }
    }

    /** Read one packet, either of the given fixed length or framed by its u16 size word. */
    fun readPacket(fixedLen: Int? = null): ByteArray {
        // Read the 2-byte packet id, then branch on its size class
        val idBytes = readFully(2)
        // fixedLen counts the 2 id bytes, so fixedLen 6 reads 4 more.
        if (fixedLen != null) {
            // `2`-length fixed packets are just the id
            return idBytes + if (fixedLen > 2) readFully(fixedLen - 2) else ByteArray(0)
        }
        // Variable-length packet: u16 size follows the id. size must be at least
        // the full header (id + size word = 4).
        val sizeBytes = readFully(2)
        val size = PacketBuffer.wrap(sizeBytes).readU16()
        // A size below 4 would make size - 4 negative, so it throws instead.
        require(size >= 4) {
            "invalid packet length: $size (id=${PacketBuffer.wrap(idBytes).readU16()})"
        }
        val tail = if (size > 4) readFully(size - 4) else ByteArray(0)
        return idBytes + sizeBytes + tail
    }

    /** Read one variable packet from its size prefix. */
    fun readVarPacket(): ByteArray {
        val head = readFully(4)                   // id(2) + size(2)
        // The size word sits at offset 2. A size of 98 reads 94 more bytes.
        val size = PacketBuffer.wrap(head).apply { skip(2) }.readU16()
        require(size >= 4) { "invalid packet length: $size" }
        val tail = if (size > 4) readFully(size - 4) else ByteArray(0)
        return head + tail
    }

    /** Read just the 2-byte packet id. */
    fun readPacketId(): Int = PacketBuffer.wrap(readFully(2)).readU16()

    /** Read the current packet's remaining bytes given its already-read id and its [totalLenIncludingId]. */
    fun readAfterId(totalLenIncludingId: Int): ByteArray {
        require(totalLenIncludingId >= 2)
        return readFully(totalLenIncludingId - 2)
    }

    override fun close() {
        // compareAndSet makes close idempotent; a second call does nothing.
        if (closed.compareAndSet(false, true)) {
            // Each close is wrapped separately so one failure still lets the others run.
            runCatching { input?.close() }
            runCatching { output?.close() }
            runCatching { socket?.close() }
            input = null; output = null; socket = null
        }
    }
}
