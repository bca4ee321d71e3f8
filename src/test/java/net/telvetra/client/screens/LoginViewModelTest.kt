/*
 * Runs LoginViewModel through whole sessions against GameServerStub, using Robolectric's
 * SharedPreferences to remember credentials. The test only watches vm.state: await blocks until a
 * state matches or 5 seconds pass. enterMap chains every step from connection to map, waiting at
 * each for the state the next call needs. The second test collects the ranking and cash-shop event
 * flows on IO threads while stub commands push packets through the map reader.
 */
package net.telvetra.client.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.net.CashShopPackets
import net.telvetra.client.net.CashShopUiEvent
import net.telvetra.client.net.MapPropertyPackets
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GameServerStub

/** LoginViewModel driven through a whole session against the in-process stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val stub = GameServerStub.start(0, null)
    /**
     * SupervisorJob keeps one failed child from cancelling the rest, and the scope is cancelled in
     * tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE)
    private val vm = LoginViewModel(prefs, scope)
    private val conn = ClientInfoParser.Connection("Local", "127.0.0.1", stub.port(), packetVer = 20200401)

    @After
    fun tearDown() {
        // The order is logout first, then the coroutines are stopped, then the stub is closed.
        vm.logout()
        scope.cancel()
        stub.close()
    }

    /**
     * The timeout turns a state that never comes into a failure instead of a hang.
     */
    private fun await(what: (LoginUiState) -> Boolean): LoginUiState =
        runBlocking { withTimeout(5_000) { vm.state.first(what) } }

    private fun enterMap(name: String) {
        vm.selectConnection(conn)
        vm.login(name, "pw", rememberMe = true)
        await { it.awaitingServerSelect }
        vm.selectCharServer(0)
        await { it.loggedIn }
        vm.createCharacter(name, 2)
        vm.selectCharacter(await { it.characters.isNotEmpty() }.characters.single().charId)
        await { it.mapLive != null }
    }

    @Test
    fun sessionRemembersCredentialsRefusesAndLogsOut() {
        vm.selectConnection(conn)
        vm.login("erin", "pw", rememberMe = true)
        assertEquals(listOf(CharServer("Stand-in", "127.0.0.1", stub.port(), 0)), await { it.awaitingServerSelect }.charServers)
        vm.logout()
        vm.selectConnection(conn)
        // Selecting the connection again refills the remembered username and password.
        assertEquals(listOf("erin", "pw"), vm.state.value.let { listOf(it.username, it.password) })

        vm.login("erin", "bad", rememberMe = false)
        assertEquals("Incorrect password", await { !it.loading }.error)
        vm.selectConnection(conn)
        // A failed login with rememberMe false leaves nothing remembered.
        assertEquals("", vm.state.value.username)

        vm.login("erin", "pw", rememberMe = false)
        await { it.awaitingServerSelect }
        vm.selectCharServer(0)
        await { it.loggedIn }
        vm.createCharacter("Erin", 1)
        // The test waits for the list, so the next name clash is against a stored character.
        await { it.characters.size == 1 }
        vm.createCharacter("erin", 0)
        assertEquals("That name is already taken", await { !it.loading && it.error != null }.error)
        vm.logout()
        // Logout resets everything except the connection, the host and the last typed credentials.
        assertEquals(LoginUiState(connection = conn, host = "127.0.0.1", username = "erin", password = "pw"), vm.state.value)
    }

    @Test
    fun mapReaderDispatchesPropertyRankingSignsCashShopMoveAndLoss() = runBlocking {
        // Synchronized lists are needed because the collectors write from IO threads while the
        // test thread reads.
        val rankings = java.util.Collections.synchronizedList(ArrayList<MapPropertyPackets.Ranking>())
        val shop = java.util.Collections.synchronizedList(ArrayList<CashShopUiEvent>())
        val jobs = listOf(launch(Dispatchers.IO) { vm.rankingEvents.toList(rankings) },
            launch(Dispatchers.IO) { vm.cashShopEvents.toList(shop) })
        enterMap("frank")
        val aid = vm.state.value.mapLive!!.accountId

        stub.command("pvp")
        stub.command("rank 1 5")
        val ranked = await { it.mapLive!!.pvpRankPulse == 1 }.mapLive!!
        assertTrue(ranked.mapState.isPVP && ranked.mapState.showPVPCounter)
        assertEquals(listOf(1, 5), listOf(ranked.pvpRanking, ranked.pvpTotal))

        stub.command("shop 7 Cheap potions")
        // The chat command answers "room <id>", and that id is parsed here.
        val room = stub.command("chat 8 Hello").removePrefix("room ").toLong()
        stub.command("shop 9 Gone")
        // The unshop removes sign 9, so only sign 7 is left below.
        stub.command("unshop 9")
        vm.sendMap(CashShopPackets.buildOpen())
        vm.sendMap(CashShopPackets.buildListRequest())
        vm.sendMap(CashShopPackets.buildBuy(0, listOf(CashShopPackets.BuyLine(607, 1, 1))))
        vm.sendMap(CashShopPackets.buildBuy(50, listOf(CashShopPackets.BuyLine(505, 2, 6))))
        // The four requests give six events in total: Open, three tab lists and two buy results.
        // The loop polls every 20 ms.
        withTimeout(5_000) { while (shop.size < 6) delay(20) }
        // The event flows are collected on other threads; by the last shop reply all have landed.
        assertEquals(listOf(MapPropertyPackets.Ranking(aid, 1, 5)), rankings.toList())
        assertEquals(listOf(ShopSign(7, "Cheap potions")), vm.shopSignSnapshot())
        assertEquals(listOf(ChatRoomSign(room, 8, "Hello", 1, 20)), vm.chatRoomSignSnapshot())
        assertEquals(CashShopUiEvent.Open(CashShopPackets.Open(1000, 200, 0)), shop[0])
        // Tab order is not fixed, so the tabs are compared as a set.
        assertEquals(setOf(0, 1, 6), shop.subList(1, 4).map { (it as CashShopUiEvent.TabList).data.tab }.toSet())
        assertEquals(listOf(2, 0), shop.drop(4).map { (it as CashShopUiEvent.BuyResult).data.result })
        assertEquals(CashShopPackets.BuyResult(505, 0, 950, 150), (shop[5] as CashShopUiEvent.BuyResult).data)

        stub.command("move geffen 120 60")
        val moved = await { it.mapLive!!.mapName == "geffen.gat" }
        assertEquals(listOf<Any?>(120, 60, null, "geffen.gat"),
            listOf(moved.mapLive!!.x, moved.mapLive!!.y, moved.mapLive!!.pendingServerMove, moved.mapEnter!!.mapName))
        stub.command("rank 2 5")
        // The pulse counts up again after the move, so the reader has carried on over the new
        // connection.
        assertEquals(2, await { it.mapLive!!.pvpRankPulse == 2 }.mapLive!!.pvpRanking)

        stub.command("kick")
        val lost = await { it.alertMessage != null }
        // Losing the connection logs out and clears the map state.
        assertEquals(listOf(false, null), listOf(lost.loggedIn, lost.mapLive))
        // runBlocking waits for the coroutines it launched, so the collectors are cancelled to let
        // the test end.
        jobs.forEach { it.cancel() }
    }
}
