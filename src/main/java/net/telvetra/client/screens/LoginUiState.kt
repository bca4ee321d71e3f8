package net.telvetra.client.screens

import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.MapEnterResult
import net.telvetra.client.net.MapLiveState

/**
 * Everything the login, lobby and map screens show, from the chosen connection to the live map
 * session. LoginStateCollector works the whole UI out again from each value.
 */
data class LoginUiState(
    /** The login-list entry chosen on the Service screen; logout keeps it. */
    val connection: ClientInfoParser.Connection? = null,
    /** The connection's address, also the fallback when a server hands out an unusable IP. */
    val host: String = "",
    val registrationWeb: String? = null,
    val username: String = "",
    val password: String = "",
    val rememberMe: Boolean = false,
    val pincode: String = "",
    val loading: Boolean = false,
    /** Logged in to the login server, the char server not yet chosen. loggedIn stays false. */
    val awaitingServerSelect: Boolean = false,
    /** In the char server's lobby or on a map. */
    val loggedIn: Boolean = false,
    val error: String? = null,
    /** A lost connection, shown as an alert over whatever screen is up. */
    val alertMessage: String? = null,
    val session: LoginSession? = null,
    val charServers: List<CharServer> = emptyList(),
    val selectedCharServerIndex: Int = -1,
    val needsPincode: Boolean = false,
    /** Ordered by slot (SlotComparator). */
    val characters: List<CharacterInfo> = emptyList(),
    val openCharSlots: Int = 0,
    val mapEnter: MapEnterResult? = null,
    /** The live map session; mapMoveCoroutine writes it through `copy(mapLive = …)`. */
    val mapLive: MapLiveState? = null,
    val connectionErrorMessage: String? = null,
    val mapLoadMessage: String? = null,
)
