package net.telvetra.client.ui

import kotlinx.coroutines.delay

/** Reload the filtered side list, after a short debounce unless [immediate]. */
internal suspend fun CompendiumOverlay.scheduleReload(immediate: Boolean) {
    // Cancelling the calling coroutine during this 280 ms delay skips the reload.
    if (!immediate) delay(280)
    reloadFiltered()
}
