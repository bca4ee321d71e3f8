package net.telvetra.client.screens

import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.MapEnterResult
import net.telvetra.client.net.LoginPackets
import net.telvetra.client.net.PacketBuffer
import net.telvetra.client.net.PendingServerMove
import net.telvetra.client.net.RoConnection

/**
 * The three server sessions of one login: the login server (closed once it granted the session),
 * the char server (the lobby, closed on the move to the map) and the map server. Every call
 * blocks on the network, so callers run them on Dispatchers.IO. Layouts are in LoginPackets.
 */
class LoginRepository {
    /** A server said no; the message is the text for its code. */
    class RefusedException(message: String) : IOException(message)

    data class LoginResult(val session: LoginSession, val servers: List<CharServer>)

    data class Lobby(
        val characters: List<CharacterInfo>,
        val totalSlots: Int,
        val openSlots: Int,
        val needsPincode: Boolean,
    )

    @Volatile private var session: LoginSession? = null
    @Volatile private var loginHost = ""
    @Volatile private var charConn: RoConnection? = null
    @Volatile private var charId = 0L

    /** The live map connection; replaced by a server move, null before the map and after logout. */
    @Volatile
    internal var mapConnection: RoConnection? = null
        private set

    fun login(host: String, port: Int, username: String, password: String, version: Int = 0): Result<LoginResult> =
        runCatching {
            open(host, port).use { conn ->
                conn.write(LoginPackets.buildLogin(version, username, password))
                val p = read(conn)
                when (LoginPackets.id(p)) {
                    LoginPackets.AC_ACCEPT_LOGIN -> {
                        val (s, servers) = LoginPackets.parseLoginAccept(p)
                        session = s
                        loginHost = host
                        LoginResult(s, servers)
                    }
                    LoginPackets.AC_REFUSE_LOGIN -> throw RefusedException(loginRefusal(LoginPackets.parseCode(p)))
                    else -> throw unexpected(p)
                }
            }
        }

    /** Enters [server] (at [fallbackHost] when its ip is unusable) and reads the lobby. */
    fun enterCharServer(server: CharServer, fallbackHost: String): Result<Lobby> = runCatching {
        val s = session ?: throw IOException("not logged in")
        charConn?.close()
        val conn = open(usableHost(server.host, fallbackHost), server.port)
        try {
            conn.write(LoginPackets.buildCharEnter(s))
            // The account id echo comes first, as 4 raw bytes.
            conn.readFully(4)
            val p = read(conn)
            if (LoginPackets.id(p) == LoginPackets.HC_REFUSE_ENTER) {
                throw RefusedException("Char server refused the connection (code ${LoginPackets.parseCode(p)})")
            }
            expect(p, LoginPackets.HC_ACCEPT_ENTER)
            val (total, open, chars) = LoginPackets.parseCharList(p)
            val pin = LoginPackets.parsePinState(expect(read(conn), LoginPackets.HC_SECOND_PASSWD_LOGIN))
            charConn = conn
            Lobby(chars, total, open, pin == LoginPackets.PIN_ASK)
        } catch (e: Exception) {
            conn.close()
            throw e
        }
    }

    /** True when the char server accepted [pin]. */
    fun submitPincode(pin: String): Result<Boolean> = runCatching {
        val conn = lobby()
        conn.write(LoginPackets.buildPin(session?.accountId ?: 0L, pin))
        LoginPackets.parsePinState(expect(read(conn), LoginPackets.HC_SECOND_PASSWD_LOGIN)) == LoginPackets.PIN_NONE
    }

    fun createCharacter(name: String, slot: Int): Result<CharacterInfo> = runCatching {
        val conn = lobby()
        conn.write(LoginPackets.buildMakeChar(name, slot))
        val p = read(conn)
        when (LoginPackets.id(p)) {
            LoginPackets.HC_ACCEPT_MAKECHAR -> LoginPackets.parseCharRow(p, 2)
            LoginPackets.HC_REFUSE_MAKECHAR -> throw RefusedException(createRefusal(LoginPackets.parseCode(p)))
            else -> throw unexpected(p)
        }
    }

    /** Selects the character in [slot], leaves the lobby and enters its map server. */
    fun selectCharacter(slot: Int): Result<MapEnterResult> = runCatching {
        val conn = lobby()
        conn.write(LoginPackets.buildSelectChar(slot))
        val p = read(conn)
        when (LoginPackets.id(p)) {
            LoginPackets.HC_NOTIFY_ZONESVR -> Unit
            LoginPackets.HC_REFUSE_ENTER -> throw RefusedException("Character selection refused")
            else -> throw unexpected(p)
        }
        val zone = LoginPackets.parseZone(p)
        charConn = null
        conn.close()
        charId = zone.charId
        enterMap(zone.mapName, usableHost(zone.host, loginHost), zone.port)
    }

    /**
     * Leaves the current map server for the one [move] names (at [host] when its ip is unusable)
     * and enters the new map there.
     */
    suspend fun followServerMove(move: PendingServerMove, host: String): Result<MapEnterResult> =
        withContext(Dispatchers.IO) {
            runCatching {
                val old = mapConnection
                // Cleared before closing, so the old reader sees its connection was replaced.
                mapConnection = null
                old?.close()
                enterMap(move.mapName, usableHost(move.host, host), move.port)
            }
        }

    /** Blocks for the next packet of the map connection [conn], framed by its id. */
    fun readMapPacket(conn: RoConnection): ByteArray = read(conn)

    fun sendMap(bytes: ByteArray) {
        (mapConnection ?: throw IOException("not on a map")).write(bytes)
    }

    /** The text for a failed call: a refusal's own text, a network cause, else [fallback]. */
    fun connectionMessage(error: Throwable, fallback: String): String = when (error) {
        is RefusedException -> error.message ?: fallback
        is UnknownHostException -> "Unknown server address"
        is ConnectException, is NoRouteToHostException -> "Cannot reach the server"
        is SocketTimeoutException -> "The server did not answer"
        is EOFException, is SocketException -> "Connection to the server was lost"
        else -> fallback
    }

    fun logout() {
        session = null
        val map = mapConnection
        mapConnection = null
        map?.close()
        charConn?.close()
        charConn = null
    }

    private fun enterMap(mapName: String, host: String, port: Int): MapEnterResult {
        val s = session ?: throw IOException("not logged in")
        val conn = open(host, port)
        try {
            conn.write(LoginPackets.buildMapEnter(s, charId, System.currentTimeMillis() and 0xFFFFFFFFL))
            val (x, y, dir) = LoginPackets.parseAcceptEnter(expect(read(conn), LoginPackets.ZC_ACCEPT_ENTER))
            // The map session may stay quiet for long; only the server closing it ends the reader.
            conn.setReadTimeoutMs(0)
            mapConnection = conn
            return MapEnterResult(s.accountId, charId, mapName, x, y, dir, host, port)
        } catch (e: Exception) {
            conn.close()
            throw e
        }
    }

    private fun lobby(): RoConnection = charConn ?: throw IOException("not in the char server")

    private fun open(host: String, port: Int): RoConnection = RoConnection(host, port).also { it.connect() }

    /** One packet: a fixed length known by its id, or the u16 size at offset 2. */
    private fun read(conn: RoConnection): ByteArray {
        val head = conn.readFully(2)
        val id = PacketBuffer.wrap(head).readU16()
        val len = LoginPackets.SERVER_LENGTHS[id] ?: throw IOException("unknown packet 0x%04x".format(id))
        if (len > 0) return head + conn.readFully(len - 2)
        val size = conn.readFully(2)
        val n = PacketBuffer.wrap(size).readU16()
        if (n < 4) throw IOException("invalid packet length $n (id=0x%04x)".format(id))
        return head + size + conn.readFully(n - 4)
    }

    private fun expect(p: ByteArray, id: Int): ByteArray =
        if (LoginPackets.id(p) == id) p else throw unexpected(p)

    private fun unexpected(p: ByteArray) = IOException("unexpected packet 0x%04x".format(LoginPackets.id(p)))

    /**
     * A server ip of 0 names no host, and a loopback ip from a server reached elsewhere is that
     * server's own view of itself: both mean the host the client already reaches it by.
     */
    private fun usableHost(ip: String, fallback: String): String = when {
        ip.isBlank() || ip == "0.0.0.0" -> fallback
        ip.startsWith("127.") && !isLoopback(fallback) -> fallback
        else -> ip
    }

    private fun isLoopback(host: String): Boolean =
        host == "localhost" || host == "::1" || host.startsWith("127.")

    private fun loginRefusal(code: Int): String = when (code) {
        0 -> "Unregistered ID"
        1 -> "Incorrect password"
        2 -> "This ID has expired"
        3 -> "Rejected from the server"
        4 -> "This account is blocked"
        5 -> "The client is out of date"
        6 -> "This account is banned for now"
        else -> "Login refused (code $code)"
    }

    private fun createRefusal(code: Int): String = when (code) {
        0 -> "That name is already taken"
        2 -> "Symbols are not allowed in the name"
        3 -> "That slot is not available"
        else -> "Character creation refused (code $code)"
    }
}
