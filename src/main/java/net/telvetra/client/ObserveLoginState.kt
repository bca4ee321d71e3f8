/*
 * Collects the view model's state, handing each emitted value to a LoginStateCollector that holds
 * the PIN, auth, login, lobby and map views passed in. The function suspends for as long as that
 * collection runs.
 */
package net.telvetra.client

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import net.telvetra.client.render.MapGlView
import net.telvetra.client.ui.AdaptiveLoginPanel

internal suspend fun MainActivity.observeLoginState(
    pin: EditText,
    login: AdaptiveLoginPanel,
    authProgress: ProgressBar,
    authError: TextView,
    auth: FrameLayout,
    pinHint: TextView,
    root: LinearLayout,
    error: TextView,
    progress: ProgressBar,
    lobby: FrameLayout,
    mapHost: FrameLayout,
    glView: MapGlView,
) {
    // A single collector instance serves the whole collection, so these view references stay fixed
    // across every state. The error parameter is passed as errorView, and this activity is passed
    // as activity.
    viewModel.state.collect(
        LoginStateCollector(
            pin = pin,
            login = login,
            authProgress = authProgress,
            authError = authError,
            activity = this@observeLoginState,
            auth = auth,
            pinHint = pinHint,
            root = root,
            errorView = error,
            progress = progress,
            lobby = lobby,
            mapHost = mapHost,
            glView = glView,
        ),
    )
}
