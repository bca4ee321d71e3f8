/*
 * Runs the client's session from the chosen login-list entry through login, char server choice,
 * lobby and map, and keeps everything the screens show in one StateFlow of LoginUiState. Each
 * action marks the state as loading at once. It then runs its network call on Dispatchers.IO
 * through the repository and folds the success or failure back in with update. Once a character is
 * on a map, a reader coroutine loops over map packets and routes each one into the live map state,
 * the shop and chat-room sign maps, or the ranking and cash-shop flows. A server move hands over
 * to mapMoveCoroutine, which starts a new reader on the new connection, while a lost connection
 * resets the state to logged out and shows an alert.
 */
package net.telvetra.client.screens

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.net.CashShopPackets
import net.telvetra.client.net.CashShopUiEvent
import net.telvetra.client.net.LoginPackets
import net.telvetra.client.net.MapLiveState
import net.telvetra.client.net.MapPropertyPackets
import net.telvetra.client.net.PacketBuffer
import net.telvetra.client.net.PendingServerMove
import net.telvetra.client.net.ProtocolCodec
import net.telvetra.client.net.RoConnection
import net.telvetra.client.net.SlotComparator

/**
 * Runs the session from login to map: each action does its network part on Dispatchers.IO through
 * [repository] and folds the answer into [state]; while on a map, one reader per map connection
 * turns the server's packets into state, signs and events.
 */
class LoginViewModel(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
) {
    /**
     * Internal rather than private so code given this view model, such as mapMoveCoroutine, can
     * write the live map state.
     */
    internal val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    val repository = LoginRepository()

    /** True while a server move is being followed; mapMoveCoroutine clears it when done. */
    @Volatile
    var followingServerMove = false

    /**
     * With 64 extra slots, tryEmit from the reader never suspends while fewer than 64 events wait
     * for a slow collector; with no collector at all the event is simply dropped.
     */
    private val _cashShopEvents = MutableSharedFlow<CashShopUiEvent>(extraBufferCapacity = 64)
    val cashShopEvents: SharedFlow<CashShopUiEvent> = _cashShopEvents.asSharedFlow()

    /** Every ranking the map server reports, for any account (the PvP circles of others too). */
    private val _rankingEvents = MutableSharedFlow<MapPropertyPackets.Ranking>(extraBufferCapacity = 64)
    val rankingEvents: SharedFlow<MapPropertyPackets.Ranking> = _rankingEvents.asSharedFlow()

    /** Fires when a shop or chat-room sign came or went; the snapshots then hold the new sets. */
    private val _signEvents =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val signEvents: SharedFlow<Unit> = _signEvents.asSharedFlow()

    /**
     * Concurrent maps because the map reader writes them on an IO thread while the UI takes
     * snapshots; shops are keyed by the vendor's aid, chat rooms by room id.
     */
    private val shopSigns = ConcurrentHashMap<Long, ShopSign>()
    private val chatRoomSigns = ConcurrentHashMap<Long, ChatRoomSign>()

    // One writer keeps the map packets in the order the UI sent them.
    private val mapWriter = Dispatchers.IO.limitedParallelism(1)

    /**
     * The codec version is global and set before anything is sent, and a connection without
     * packetVer falls back to 0.
     */
    fun selectConnection(conn: ClientInfoParser.Connection) {
        ProtocolCodec.packetVer = conn.packetVer ?: 0
        val remember = prefs.getBoolean(KEY_REMEMBER, false)
        _state.update {
            it.copy(
                connection = conn,
                host = conn.address,
                registrationWeb = conn.registrationWeb,
                username = if (remember) prefs.getString(KEY_USERNAME, "").orEmpty() else "",
                password = if (remember) prefs.getString(KEY_PASSWORD, "").orEmpty() else "",
                rememberMe = remember,
                error = null,
            )
        }
    }

    /**
     * Does nothing until a connection has been chosen.
     */
    fun login(username: String, password: String, rememberMe: Boolean) {
        val conn = _state.value.connection ?: return
        // Credentials are saved or cleared before the network call, so the choice sticks even when
        // the login fails.
        prefs.edit().apply {
            if (rememberMe) {
                putBoolean(KEY_REMEMBER, true).putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password)
            } else {
                remove(KEY_REMEMBER).remove(KEY_USERNAME).remove(KEY_PASSWORD)
            }
        }.apply()
        _state.update {
            it.copy(
                username = username, password = password, rememberMe = rememberMe,
                loading = true, error = null, alertMessage = null,
            )
        }
        scope.launch(Dispatchers.IO) {
            repository.login(conn.address, conn.port, username, password, conn.version ?: 0)
                .onSuccess { r ->
                    _state.update {
                        // A fresh server list always starts with nothing selected.
                        it.copy(
                            loading = false, session = r.session, charServers = r.servers,
                            selectedCharServerIndex = -1, awaitingServerSelect = true,
                        )
                    }
                }
                .onFailure { e -> fail(e, "Login failed") }
        }
    }

    fun selectCharServer(index: Int) {
        val server = _state.value.charServers.getOrNull(index) ?: return
        // The connection's own address, passed in as the fallback for a char server that reports
        // an unusable IP.
        val host = _state.value.host
        _state.update { it.copy(selectedCharServerIndex = index, loading = true, error = null) }
        scope.launch(Dispatchers.IO) {
            repository.enterCharServer(server, host)
                .onSuccess { lobby ->
                    _state.update {
                        // Entering a lobby always starts with an empty PIN field and the
                        // characters sorted by slot.
                        it.copy(
                            loading = false, awaitingServerSelect = false, loggedIn = true,
                            characters = lobby.characters.sortedWith(SlotComparator()),
                            openCharSlots = lobby.openSlots, needsPincode = lobby.needsPincode,
                            pincode = "",
                        )
                    }
                }
                .onFailure { e -> fail(e, "Char server refused the connection") }
        }
    }

    fun updatePincode(pin: String) {
        _state.update { it.copy(pincode = pin) }
    }

    fun submitPincode() {
        val pin = _state.value.pincode
        _state.update { it.copy(loading = true, error = null) }
        scope.launch(Dispatchers.IO) {
            repository.submitPincode(pin)
                .onSuccess { ok ->
                    _state.update {
                        // The typed PIN is cleared either way; a wrong PIN keeps needsPincode true
                        // so the PIN screen stays up with the error.
                        it.copy(
                            loading = false, pincode = "", needsPincode = !ok,
                            error = if (ok) null else "Incorrect PIN",
                        )
                    }
                }
                .onFailure { e -> lobbyFail(e, "PIN check failed") }
        }
    }

    fun createCharacter(name: String, slot: Int) {
        _state.update { it.copy(loading = true, error = null) }
        scope.launch(Dispatchers.IO) {
            // The new character replaces any entry in its slot, then the list is sorted again; for
            // example, with slots 0 and 2 taken and a character made in slot 2, the old slot-2
            // entry is dropped and the list stays 0, 2.
            repository.createCharacter(name, slot)
                .onSuccess { made ->
                    _state.update { s ->
                        s.copy(
                            loading = false,
                            characters = (s.characters.filter { it.slot != made.slot } + made)
                                .sortedWith(SlotComparator()),
                        )
                    }
                }
                .onFailure { e -> lobbyFail(e, "Character creation failed") }
        }
    }

    fun selectCharacter(charId: Long) {
        // An id not in the lobby list is ignored.
        val ch = _state.value.characters.firstOrNull { it.charId == charId } ?: return
        _state.update { it.copy(loading = true, error = null) }
        scope.launch(Dispatchers.IO) {
            repository.selectCharacter(ch.slot)
                .onSuccess { enter ->
                    clearSigns()
                    // Position and map server come from the server's answer; name, job and level
                    // come from the lobby entry.
                    val live = MapLiveState(
                        accountId = enter.accountId, charId = enter.charId, mapName = enter.mapName,
                        x = enter.x, y = enter.y, dir = enter.dir,
                        connectHost = enter.host, connectPort = enter.port,
                        name = ch.name, jobId = ch.jobId, baseLevel = ch.baseLevel,
                    )
                    _state.update {
                        it.copy(
                            loading = false, mapEnter = enter, mapLive = live,
                            connectionErrorMessage = null, mapLoadMessage = null,
                        )
                    }
                    // The reader starts only after mapLive is set, because updateLive ignores
                    // packets while mapLive is null.
                    repository.mapConnection?.let { startMapReader(it) }
                }
                .onFailure { e -> lobbyFail(e, "Map server refused the character") }
        }
    }

    fun logout() {
        // Closed at once (closing sends nothing), so a login right after starts from no session.
        repository.logout()
        clearSigns()
        // Keeps the chosen connection and the typed credentials, so the login screen is filled in
        // again.
        _state.update { loggedOut(it) }
    }

    fun clearAlert() {
        _state.update { it.copy(alertMessage = null) }
    }

    fun clearLobbyError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Copies taken at call time, so the caller iterates a list the reader cannot change under it.
     */
    fun shopSignSnapshot(): List<ShopSign> = shopSigns.values.toList()

    fun chatRoomSignSnapshot(): List<ChatRoomSign> = chatRoomSigns.values.toList()

    /** Sends a packet the HUD built (cash shop requests) on the current map connection. */
    fun sendMap(bytes: ByteArray) {
        // A failed send is discarded here.
        scope.launch(mapWriter) { runCatching { repository.sendMap(bytes) } }
    }

    private fun startMapReader(conn: RoConnection) {
        scope.launch(Dispatchers.IO) {
            try {
                // The loop ends only by an exception from reading or dispatching.
                while (true) dispatchMap(repository.readMapPacket(conn))
            } catch (e: Exception) {
                // A connection replaced by a server move or closed by logout ends quietly.
                if (repository.mapConnection === conn) connectionLost(e)
            }
        }
    }

    /** One map-server packet into the live state, the sign sets or the event flows. */
    private fun dispatchMap(p: ByteArray) {
        // Switches on the leading 16-bit packet id; ids not listed here are dropped.
        when (PacketBuffer.wrap(p).readU16()) {
            MapPropertyPackets.ZC_NOTIFY_MAPPROPERTY, MapPropertyPackets.ZC_MAPPROPERTY_R2 ->
                MapPropertyPackets.parseProperty(p)?.let { pr ->
                    updateLive { it.copy(mapState = it.mapState.applyProperty(pr.type, pr.flag, pr.hasFlag)) }
                }
            MapPropertyPackets.ZC_NOTIFY_MAPPROPERTY2 ->
                MapPropertyPackets.parseMapType(p)?.let { t -> updateLive { it.copy(mapState = it.mapState.applyType(t)) } }
            MapPropertyPackets.ZC_NOTIFY_RANKING -> MapPropertyPackets.parseRanking(p)?.let { r ->
                updateLive {
                    // A ranking for another account leaves the state unchanged but is still
                    // emitted below; for our own, the pulse goes up each time, for example from 4
                    // to 5, even when the rank itself has not changed.
                    if (it.accountId != r.aid) it
                    else it.copy(pvpRanking = r.ranking, pvpTotal = r.total, pvpRankPulse = it.pvpRankPulse + 1)
                }
                _rankingEvents.tryEmit(r)
            }
            LoginPackets.ZC_NPCACK_SERVERMOVE -> onServerMove(LoginPackets.parseServerMove(p))
            // Each sign change notifies collectors, who then reread the snapshots.
            LoginPackets.ZC_STORE_ENTRY -> LoginPackets.parseShopSign(p).let { shopSigns[it.aid] = it; signsChanged() }
            LoginPackets.ZC_DISAPPEAR_ENTRY -> { shopSigns.remove(LoginPackets.parseU32At2(p)); signsChanged() }
            LoginPackets.ZC_ROOM_NEWENTRY -> LoginPackets.parseChatRoomSign(p).let { chatRoomSigns[it.id] = it; signsChanged() }
            LoginPackets.ZC_DESTROY_ROOM -> { chatRoomSigns.remove(LoginPackets.parseU32At2(p)); signsChanged() }
            CashShopPackets.ZC_SE_CASHSHOP_OPEN, CashShopPackets.ZC_SE_CASHSHOP_OPEN_LEGACY ->
                CashShopPackets.parseOpen(p)?.let { _cashShopEvents.tryEmit(CashShopUiEvent.Open(it)) }
            CashShopPackets.ZC_ACK_SCHEDULER_CASHITEM ->
                CashShopPackets.parseTabList(p)?.let { _cashShopEvents.tryEmit(CashShopUiEvent.TabList(it)) }
            CashShopPackets.ZC_SE_PC_BUY_CASHITEM_RESULT ->
                CashShopPackets.parseBuyResult(p)?.let { _cashShopEvents.tryEmit(CashShopUiEvent.BuyResult(it)) }
        }
    }

    private fun onServerMove(move: PendingServerMove) {
        // The move starts from the live state before it was noted, so its success clears the note.
        val live = _state.value.mapLive ?: return
        // Noted even when a move is already being followed, so the latest move stays visible in
        // the state.
        updateLive { it.copy(pendingServerMove = move) }
        // Only one move is followed at a time; a second move arriving meanwhile is only recorded.
        if (followingServerMove) return
        followingServerMove = true
        scope.launch(Dispatchers.IO) {
            // Runs the move inside this IO coroutine, so the reader check below waits until the
            // move has finished.
            mapMoveCoroutine(this@LoginViewModel, move, live).invoke(this)
            // A failed move leaves no map connection; a followed one gets its own reader.
            repository.mapConnection?.let {
                clearSigns()
                startMapReader(it)
            }
        }
    }

    /**
     * A no-op while there is no live map session, for example for packets still being read after
     * logout.
     */
    private inline fun updateLive(crossinline f: (MapLiveState) -> MapLiveState) {
        _state.update { s -> s.mapLive?.let { s.copy(mapLive = f(it)) } ?: s }
    }

    private fun signsChanged() {
        _signEvents.tryEmit(Unit)
    }

    private fun clearSigns() {
        shopSigns.clear()
        chatRoomSigns.clear()
        signsChanged()
    }

    /** Login and server choice: every failure, refusal or unreachable server, is shown as an error. */
    private fun fail(e: Throwable, fallback: String) {
        // Every failure also ends the loading state; the repository turns the exception into the
        // message shown.
        _state.update { it.copy(loading = false, error = repository.connectionMessage(e, fallback)) }
    }

    /** In the lobby a refusal is an error; anything else means the char server is gone. */
    private fun lobbyFail(e: Throwable, fallback: String) {
        if (e is LoginRepository.RefusedException) fail(e, fallback) else connectionLost(e)
    }

    private fun connectionLost(e: Throwable) {
        // Closes the connections first, so the reader's identity check stops any further reports
        // of the lost connection.
        repository.logout()
        clearSigns()
        val message = repository.connectionMessage(e, "Disconnected from the server")
        _state.update { loggedOut(it).copy(alertMessage = message) }
    }

    /** Back to the login screen, keeping the chosen connection and the typed credentials. */
    private fun loggedOut(s: LoginUiState) = LoginUiState(
        connection = s.connection, host = s.host, registrationWeb = s.registrationWeb,
        username = s.username, password = s.password, rememberMe = s.rememberMe,
    )

    private companion object {
        // SharedPreferences keys for the remembered login, written in login and read in
        // selectConnection.
        const val KEY_REMEMBER = "remember_me"
        const val KEY_USERNAME = "remember_username"
        const val KEY_PASSWORD = "remember_password"
    }
}
