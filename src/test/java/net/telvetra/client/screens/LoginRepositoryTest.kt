/*
 * Drives LoginRepository against GameServerStub instances on ephemeral ports. It covers login, the
 * character lobby, creation, pincode, character select, server moves and connection loss. Every
 * stub is kept in stubs and closed after repo.logout in tearDown. Failures surface as Result
 * exceptions, which connectionMessage turns into user text, falling back to its second argument.
 */
package net.telvetra.client.screens

import kotlinx.coroutines.runBlocking
import net.telvetra.client.net.LoginPackets
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.GameServerStub

/** The repository against the game-server stand-in, started in-process. */
class LoginRepositoryTest {
    /**
     * The list lets tearDown close every stub a test started.
     */
    private val stubs = ArrayList<GameServerStub>()
    private val repo = LoginRepository()

    @After
    fun tearDown() {
        repo.logout()
        stubs.forEach { it.close() }
    }

    /**
     * Port 0 picks a free port, and a null pin means no pincode is asked.
     */
    private fun stub(pin: String? = null) = GameServerStub.start(0, pin).also { stubs.add(it) }

    /**
     * A fresh login and char-server entry on each call, taking the stub's only listed server.
     */
    private fun lobby(port: Int): LoginRepository.Lobby {
        val login = repo.login("127.0.0.1", port, "alice", "pw").getOrThrow()
        return repo.enterCharServer(login.servers.single(), "127.0.0.1").getOrThrow()
    }

    @Test
    fun firstLoginRegistersAndAWrongPasswordOrDeadServerIsRefused() {
        val s = stub()
        val ok = repo.login("127.0.0.1", s.port(), "alice", "pw").getOrThrow()
        assertEquals(CharServer("Stand-in", "127.0.0.1", s.port(), 0), ok.servers.single())
        // The second login returns the same account id, so the first login created the account.
        assertEquals(ok.session.accountId, repo.login("127.0.0.1", s.port(), "alice", "pw").getOrThrow().session.accountId)

        val wrong = repo.login("127.0.0.1", s.port(), "alice", "nope").exceptionOrNull()!!
        // A known refusal reason wins over the fallback text.
        assertEquals("Incorrect password", repo.connectionMessage(wrong, "fallback"))

        // The port is released at once, so the login finds nothing listening there.
        val port = java.net.ServerSocket(0).use { it.localPort }
        val dead = repo.login("127.0.0.1", port, "alice", "pw").exceptionOrNull()!!
        assertEquals("Cannot reach the server", repo.connectionMessage(dead, "fallback"))
    }

    @Test
    fun lobbyListsCreatesAndRefusesTakenNamesAndLockedSlots() {
        val s = stub()
        val empty = lobby(s.port())
        // A new account has no characters, 9 slots in total and 3 open.
        assertEquals(listOf(0, 9, 3), listOf(empty.characters.size, empty.totalSlots, empty.openSlots))
        assertFalse(empty.needsPincode)

        val made = repo.createCharacter("Alice", 1).getOrThrow()
        assertEquals(listOf("Alice", "prontera"), listOf(made.name, made.mapName))
        assertEquals(1, made.slot)
        // The name check ignores case, so "alice" clashes with "Alice".
        val taken = repo.createCharacter("alice", 0).exceptionOrNull()!!
        assertEquals("That name is already taken", repo.connectionMessage(taken, ""))
        // Slot 5 lies beyond the open slots.
        val locked = repo.createCharacter("Bob", 5).exceptionOrNull()!!
        assertEquals("That slot is not available", repo.connectionMessage(locked, ""))

        assertEquals(listOf(made), lobby(s.port()).characters)
    }

    @Test
    fun pinIsAskedAndOnlyTheRightOneOpensTheLobby() {
        val s = stub(pin = "1234")
        assertTrue(lobby(s.port()).needsPincode)
        // Creating a character is refused until the pincode has been accepted.
        assertTrue(repo.createCharacter("Carol", 0).exceptionOrNull() is LoginRepository.RefusedException)
        // A wrong pin is a successful result of false, not a failure.
        assertFalse(repo.submitPincode("0000").getOrThrow())
        assertTrue(repo.submitPincode("1234").getOrThrow())
        repo.createCharacter("Carol", 0).getOrThrow()
    }

    @Test
    fun selectEntersTheMapAndAServerMoveReentersWhereItSays() = runBlocking {
        val s = stub()
        lobby(s.port())
        val ch = repo.createCharacter("Dave", 0).getOrThrow()
        val enter = repo.selectCharacter(0).getOrThrow()
        assertEquals(listOf<Any>(ch.charId, "prontera.gat", 150, 150, "127.0.0.1", s.port()),
            listOf(enter.charId, enter.mapName, enter.x, enter.y, enter.host, enter.port))
        // The first map connection is kept to show it is closed after the move.
        val first = repo.mapConnection!!

        // The stub pushes a server-move packet onto the open map connection.
        s.command("move geffen 120 60")
        val move = LoginPackets.parseServerMove(repo.readMapPacket(first))
        assertEquals("geffen.gat", move.mapName)
        // An ip of 0 falls back to the host the client was given.
        val moved = repo.followServerMove(move.copy(host = "0.0.0.0"), "127.0.0.1").getOrThrow()
        assertEquals(listOf<Any>("geffen.gat", 120, 60), listOf(moved.mapName, moved.x, moved.y))
        assertFalse(first.isConnected)

        // The stub drops the map connection, so the next read fails.
        s.command("kick")
        val lost = runCatching { repo.readMapPacket(repo.mapConnection!!) }.exceptionOrNull()!!
        assertEquals("Connection to the server was lost", repo.connectionMessage(lost, ""))
    }
}
