package net.telvetra.client.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import net.telvetra.client.model.MapEnterResult
import net.telvetra.client.net.MapLiveState
import net.telvetra.client.net.PendingServerMove

// Follow a server-initiated map change: on success store the entered map and move the live
// state to the new map and position; on failure show the connection message.
internal fun mapMoveCoroutine(
    model: LoginViewModel,
    move: PendingServerMove,
    live: MapLiveState,
): suspend CoroutineScope.() -> Unit = {
    try {
        val result =
            model.repository.followServerMove(
                move,
                model._state.value
                    .host,
            )

        // The new live state is copied from the one passed in, not from the current state, and
        // any walk in progress is cleared.
        val exception = result.exceptionOrNull()
        if (exception == null) {
            val enter: MapEnterResult = result.getOrThrow()
            model._state.update {
                it.copy(
                    mapEnter = enter,
                    mapLive = live.copy(mapName = enter.mapName, x = enter.x, y = enter.y, walking = false, walkTarget = null),
                )
            }
        } else {
            // One message feeds both the connection error and the map loading text.
            val message =
                model.repository.connectionMessage(
                    exception,
                    "Map server move failed",
                )
            model._state.update {
                it.copy(
                    connectionErrorMessage = message,
                    mapLoadMessage = message,
                )
            }
        }
    } finally {
        // Runs on success, failure and cancellation, so another server move can be followed even
        // when this one threw or was cancelled.
        model.followingServerMove = false
    }
}
