package net.telvetra.client.net

/** The packet version spoken by the chosen connection, for parsers whose layout depends on it. */
object ProtocolCodec {
    /** From the connection's `packetver`; 0 while none is chosen or the list names none. */
    @Volatile
    var packetVer: Int = 0

    /**
     * True for the 2004-12-15 packet set and older. An unknown version (0) counts as current, so
     * the lenient old-layout fallbacks stay off unless a connection asks for them.
     */
    fun is20041215(): Boolean = packetVer in 1..20041215
}
