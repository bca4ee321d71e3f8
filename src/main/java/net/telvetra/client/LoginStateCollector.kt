/*
 * Applies each LoginUiState to the login, server-select, lobby and map views, turning one state
 * snapshot into visibility changes and calls on MainActivity. The emit method works in a fixed
 * order: it syncs the login form and alert first, then handles server selection, then logout
 * teardown, then the logged-in lobby or map. Each of these phases can end the pass with an early
 * return. Much of the state it reads and writes lives in MainActivity, such as createPending,
 * createSlot, loadedMapName, loadingMapName and currentWorld.
 */
package net.telvetra.client

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector
import net.telvetra.client.MainActivity.AuthScreen
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.render.MapGlView
import net.telvetra.client.screens.LoginUiState
import net.telvetra.client.ui.AdaptiveLoginPanel

/**
 * The constructor takes the activity's views directly. Because emit changes views, this collector
 * has to be run on the main thread.
 */
internal class LoginStateCollector(
    private val pin: EditText,
    private val login: AdaptiveLoginPanel,
    private val authProgress: ProgressBar,
    private val authError: TextView,
    private val activity: MainActivity,
    private val auth: FrameLayout,
    private val pinHint: TextView,
    private val root: LinearLayout,
    private val errorView: TextView,
    private val progress: ProgressBar,
    private val lobby: FrameLayout,
    private val mapHost: FrameLayout,
    private val glView: MapGlView,
) : FlowCollector<LoginUiState> {
    /**
     * Later sections rely on the early returns of earlier ones. The server-select branch returns
     * before any logout or lobby logic runs, and a logged-out state returns before the lobby and
     * map code.
     */
    override suspend fun emit(state: LoginUiState) {
        // Comparing first skips setText when the text already matches, since setText replaces the
        // text, resets the cursor and fires any attached TextWatcher on every emit.
        if (pin.text.toString() != state.pincode) pin.setText(state.pincode)
        login.setCredentials(state.username, state.password, state.rememberMe)
        // Registration is offered only when registrationWeb has non-blank text; null and blank
        // strings both disable it.
        login.setRegisterAvailable(!state.registrationWeb.isNullOrBlank())
        // The login panel's own spinner covers only a plain login in progress. For example,
        // loading=true with awaitingServerSelect=true leaves the panel idle, and the separate
        // authProgress bar below shows instead.
        login.setLoading(
            state.loading && !state.awaitingServerSelect && !state.loggedIn,
        )
        // The condition is visible while loading, either during server selection or before login.
        // So loading=true, loggedIn=true, awaitingServerSelect=false hides this bar, and the lobby
        // progress bar handles that case.
        authProgress.visibility =
            if (state.loading && (state.awaitingServerSelect || !state.loggedIn)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Because && binds tighter than ||, the first clause reduces to !loggedIn ||
        // awaitingServerSelect. An error is therefore shown here on the auth screens only, and
        // never while an alert is pending, since the alert carries the message.
        authError.visibility =
            if ((!state.loggedIn && !state.awaitingServerSelect || state.awaitingServerSelect) &&
                state.error != null &&
                state.alertMessage == null
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // The text is set even while the view is hidden, so it stays in step with state.error;
        // null becomes an empty string.
        authError.text = state.error.orEmpty()

        // Pending alert: exit via the subscription dialog when play is blocked, otherwise show it.
        state.alertMessage?.let { msg ->
            if (!MasterApiClient.isPlayAllowed()) {
                // The alert is cleared in the view model before the exit dialog opens. When
                // blockReason is null, the dialog gets "unavailable".
                activity.viewModel.clearAlert()
                activity.showSubscriptionExitDialog(MasterApiClient.blockReason ?: "unavailable")
            } else {
                activity.showDisconnectAlert(msg)
            }
        } ?: run {
            // With no pending alert, any alert box still on screen is dismissed, so clearing
            // alertMessage in state also closes the box.
            if (activity.alertBox?.visibility == View.VISIBLE) {
                activity.alertBox?.dismiss()
            }
        }
        // Until patches are ready, only the boot shell is shown. After that, the first emit
        // switches to the Server screen, and later emits only refresh the list and the selection;
        // nothing below applies then.
        if (state.awaitingServerSelect && state.session != null) {
            // This branch has no return. Control continues below, where the patchesReady checks in
            // the logout guard and before the lobby code stop any further UI work.
            if (!activity.patchesReady) {
                activity.prepareLoginBootShell()
            } else {
                activity.googleAuthBar?.hideBar()
                auth.visibility = View.VISIBLE
                activity.updateSkinOverrides(blockMapGl = false, loggedIn = true)
                activity.ensureLobbyPanels()
                if (activity.authScreen != AuthScreen.Server) {
                    activity.showAuthScreen(AuthScreen.Server)
                } else {
                    activity.serverPanel?.setServers(state.charServers)
                    activity.serverPanel?.setSelectedIndex(state.selectedCharServerIndex)
                }
                // Returning here keeps the logout teardown and lobby setup from running while the
                // Server screen is up.
                return
            }
        }
        // This runs for both logged-in and logged-out states, but only on the GoogleAuth screen,
        // after loading ends and when no alert is pending.
        if (activity.authScreen == AuthScreen.GoogleAuth && !state.loading &&
            state.error != null && state.alertMessage == null
        ) {
            activity.googleAuthBar?.showError(state.error)
        }
        // Logged out: tear down lobby and map UI and return to the auth screens.
        if (!state.loggedIn || state.session == null) {
            // Keep-alive is switched off on every logged-out emit, even when the teardown below is
            // skipped.
            activity.setMapSessionKeepAlive(false)
            // The teardown runs only when some in-game UI is still showing. Once auth is visible
            // and both lobby and mapHost are gone, a repeated logged-out emit skips this block.
            if (activity.subscriptionGatePassed && activity.patchesReady && (
                    auth.visibility != View.VISIBLE ||
                        lobby.visibility == View.VISIBLE ||
                        mapHost.visibility == View.VISIBLE
                )
            ) {
                activity.createPending = false
                root.setPadding(0, 0, 0, 0)
                lobby.visibility = View.GONE
                // When an alert is pending and Google auth is enabled, only the two flags are set.
                // No screen is chosen here, and the flags steer the branch below toward the Google
                // lobby on a later pass through this block.
                if (state.alertMessage != null) {
                    if (activity.isGoogleAuthEnabled()) {
                        activity.preferGoogleAuthLobby = true
                        activity.blockSilentGoogleLogin = true
                    } else {
                        auth.visibility = View.VISIBLE
                        activity.showAuthScreen(AuthScreen.Login)
                    }
                } else if (activity.preferGoogleAuthLobby || activity.blockSilentGoogleLogin) {
                    if (activity.isGoogleAuthEnabled()) {
                        auth.visibility = View.VISIBLE
                        activity.presentGoogleAuthLobby()
                    } else {
                        auth.visibility = View.VISIBLE
                        activity.showAuthScreen(AuthScreen.Login)
                    }
                } else {
                    // If tryEnterSoleConnection returns true, only auth is made visible. Otherwise
                    // the char-select lobby, the Service screen and a connection reload are set
                    // up.
                    if (activity.tryEnterSoleConnection()) {
                        auth.visibility = View.VISIBLE
                    } else {
                        auth.visibility = View.VISIBLE
                        activity.showCharSelectLobby()
                        activity.showAuthScreen(AuthScreen.Service)
                        activity.servicePanel?.reloadConnections()
                    }
                }
                // The lobby branch at the end repeats this reset and also releases itemObtain and
                // cardGet and dismisses storageOverlay. Keeping the two lists matched lets logout
                // and return-to-lobby leave the same state behind.
                activity.bgm.playLogin()
                activity.gameOptions?.clearDeathMode()
                activity.miniMap?.clearMap()
                activity.miniMap?.visibility = View.GONE
                activity.loadingOverlay?.hide()
                activity.chatBox?.clear()
                activity.whisperBoxOverlay?.clearAll()
                activity.chatRoomOverlay?.dismissSilent()
                activity.chatRoomCreateOverlay?.hide()
                activity.partyOverlay?.dismiss()
                activity.questOverlay?.dismiss()
                activity.questStatusOverlay?.bind(null)
                activity.pvpCountOverlay?.clear()
                activity.pvpTimerOverlay?.clear()
                activity.partyHelperOverlay?.hide()
                activity.guildOverlay?.dismiss()
                activity.guildHelperOverlay?.hide()
                activity.guildCompanionOverlay?.hide()
                activity.basicInfo?.clear()
                activity.npcDialogOverlay?.clear()
                activity.npcStoreOverlay?.dismiss()
                activity.talkBoxInputOverlay?.dismiss()
                activity.closeMerchantUi()
                activity.shopSigns?.clear()
                activity.chatRooms?.clear()
                activity.statusOverlay?.dismiss()
                activity.levelUpButton?.dismiss()
                activity.cashShopIcon?.hideIcon()
                activity.chaosQuickTray?.hideTray()
                activity.cashShopOverlay?.resetSession()
                activity.inventoryOverlay?.dismiss()
                activity.equipmentOverlay?.dismiss()
                activity.tradeOverlay?.dismiss()
                activity.skillOverlay?.dismiss()
                activity.skillOverlay?.bind(null, 0)
                activity.skillOverlay?.setCharacter(null)
                activity.statusIconsOverlay?.bind(null)
                activity.hotkeyOverlay?.setCharacter(null)
                activity.hotkeyOverlay?.bind(null)
                activity.hotkeyOverlay?.bindSkills(null)
                activity.hotkeyOverlay?.bindStatus(null)
                activity.battlePadOverlay?.bindStatus(null)
                activity.emotionOverlay?.dismiss()
                activity.emotionFx?.clear()
                activity.lockOnFx?.clear()
                activity.pvpCircleFx?.clear()
                activity.entityDialog?.clear()
                activity.boundMiniMapKey = null
                activity.boundTownInfoMap = null
                activity.boundNaviRouteMap = null
                // Rendering is paused before the GL view is hidden. Clearing loadedMapName and
                // loadingMapName below means the next map-enter sees a new name and runs the
                // per-map resets again.
                glView.onPause()
                glView.visibility = View.GONE
                mapHost.visibility = View.GONE
                activity.loadedMapName = null
                activity.loadingMapName = null
                activity.currentWorld = null
                activity.attachedKey = null
                activity.entityController?.detach()
                activity.strFxController?.clear()
                activity.level99AuraController?.clear()
                activity.groundItemController?.setStore(null)
                activity.groundItemController?.setWorld(null)
                activity.mapAmbient.detach()
            }
            // A logged-out state always ends here, whether or not the teardown ran.
            return
        }
        // A logged-in state that arrives before patches are ready gets only the boot shell.
        if (!activity.patchesReady) {
            activity.prepareLoginBootShell()
            return
        }
        auth.visibility = View.GONE

        val mapEnter = state.mapEnter
        // Map GL skin overrides are blocked only while a map-enter is present.
        activity.updateSkinOverrides(blockMapGl = mapEnter != null, loggedIn = true)
        activity.ensureLobbyPanels()

        // The PIN field shows only in the lobby. Example: needsPincode=true with loading=true
        // leaves the field visible but disabled until loading ends.
        val showPin = state.needsPincode && mapEnter == null
        pinHint.visibility = if (showPin) View.VISIBLE else View.GONE
        pin.visibility = if (showPin) View.VISIBLE else View.GONE
        pin.isEnabled = showPin && !state.loading

        // Lobby fills the screen.
        root.setPadding(0, 0, 0, 0)

        val err = state.error
        // When the char-select panel accepts the error itself, the view model's lobby error is
        // cleared and errorView stays blank, so the same message is not shown twice.
        val consumedByPanel =
            err != null &&
                activity.charSelectPanel?.consumeLobbyError(err) == true
        if (consumedByPanel) activity.viewModel.clearLobbyError()
        // During map-enter, errorView and the lobby progress bar are hidden whatever error or
        // loading says.
        errorView.visibility =
            if (mapEnter == null && err != null && !consumedByPanel) View.VISIBLE else View.GONE
        errorView.text = if (consumedByPanel || err == null) "" else err
        progress.visibility =
            if (mapEnter == null && state.loading) View.VISIBLE else View.GONE

        // Once a pending create finishes, show the roster with the new slot selected,
        // or reopen the create panel if it failed.
        var createSlot: Int? = null
        // A create is counted as successful only after loading ends with no error, a longer
        // character list and a valid slot. Example: charsBeforeCreate=2, three characters,
        // createSlot=1 selects slot 1. If the list stays at 2 or an error arrives, the create
        // panel is reopened instead.
        if (activity.createPending) {
            val created = !state.loading && state.error == null &&
                state.characters.size > activity.charsBeforeCreate && activity.createSlot >= 0
            if (state.loading) {
                // wait for the result
            } else if (created) {
                activity.createPending = false
                // This local createSlot shadows the activity field. It holds the slot only for
                // this emit's setCharacters call, while the field is reset to -1.
                createSlot = activity.createSlot
                activity.createSlot = -1
                activity.showCharSelectLobby()
            } else {
                activity.createPending = false
                activity.ensureLobbyPanels()
                lobby.visibility = View.VISIBLE
                activity.charSelectPanel?.visibility = View.GONE
                activity.createCharPanel?.visibility = View.VISIBLE
            }
        }

        // The roster and prefetch run only in the lobby. Prefetching normalizes names, drops
        // blanks and removes duplicates, so each map is prefetched at most once per emit, but
        // again on every later lobby emit.
        if (mapEnter == null) {
            activity.charSelectPanel?.setCharacters(
                state.characters,
                createSlot,
                activity.effectiveOpenCharSlots(state),
            )
            // Prefetch map assets for every map a character is standing on.
            state.characters
                .map { activity.normalizeMapName(it.mapName) }
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { activity.prefetchMapAssets(it) }
        }
        // Both panels follow state.loading even while entering a map.
        activity.charSelectPanel?.setLoading(state.loading)
        activity.createCharPanel?.setLoading(state.loading)

        if (mapEnter != null) {
            activity.ensureGameplayData()
            // Clearing the create state here keeps a finished map-enter from later triggering the
            // create-result handling above.
            activity.createPending = false
            activity.createSlot = -1
            lobby.visibility = View.GONE
            // Prefer the live map position over the initial map-enter packet;
            // the name drops its extension and anything after a NUL.
            val live = state.mapLive
            val mapName = (live?.mapName ?: mapEnter.mapName)
                .substringBeforeLast('.')
                .substringBefore('\u0000')
                .trim()
            mapHost.visibility = View.VISIBLE
            glView.visibility = View.VISIBLE
            glView.onResume()
            activity.miniMap?.setPrefsEnabled(activity.clientOptionPrefs.minimapEnabled)
            val matched = state.characters.firstOrNull { it.charId == mapEnter.charId }
            // When no character has the entered id, the first character is used and a warning is
            // logged. An empty list leaves me null, logs nothing, and passes null to
            // ensureMapLoaded.
            val me = matched ?: state.characters.firstOrNull()
            if (matched == null && me != null) {
                Log.w(
                    "MainActivity",
                    "no char matches entered id ${mapEnter.charId} " +
                        "(list=${state.characters.map { it.charId }}) — using '${me.name}'",
                )
            }
            // The live position wins whenever mapLive is present. The result is also saved as the
            // last known cell.
            val spawnX = live?.x ?: mapEnter.x
            val spawnY = live?.y ?: mapEnter.y
            activity.lastMapCellX = spawnX
            activity.lastMapCellY = spawnY
            // Per-map bindings and NPC, store, storage and merchant UI are reset only for a map
            // that is neither loaded nor loading, so re-emits for the same map keep them.
            if (mapName != activity.loadedMapName && mapName != activity.loadingMapName) {
                activity.attachedKey = null
                activity.boundMiniMapKey = null
                activity.boundTownInfoMap = null
                activity.boundNaviRouteMap = null
                activity.npcDialogOverlay?.clear()
                activity.npcStoreOverlay?.dismiss()
                activity.storageOverlay?.dismiss(false)
                activity.closeMerchantUi()
            }
            activity.ensureMapLoaded(mapName, me)
            // Re-bind if the world for this map is already loaded.
            activity.currentWorld?.let { world ->
                val worldMapName = world.mapName
                    .substringBeforeLast('.')
                    .substringBefore('\u0000')
                    .trim()
                // The world name is normalized the same way as mapName and compared
                // case-insensitively. While loadingMapName is set, nothing is attached or bound
                // here.
                if (worldMapName.equals(mapName, ignoreCase = true) &&
                    activity.loadingMapName == null
                ) {
                    me?.let { activity.attachController(world, it, spawnX, spawnY) }
                    activity.bindMiniMap(mapName, world)
                }
            }
            // Shop and chat-room sign snapshots are put into the stores again on every map emit.
            activity.shopSigns?.let { store ->
                activity.viewModel.shopSignSnapshot().forEach { store.put(it) }
            }
            activity.chatRooms?.let { store ->
                activity.viewModel.chatRoomSignSnapshot().forEach { store.put(it) }
            }
        } else {
            // The lobby branch tears down every map-side overlay, controller and binding, and
            // restarts the login music.
            activity.setMapSessionKeepAlive(false)
            lobby.visibility = View.VISIBLE
            // Show char-select unless a create is pending or the create panel is open.
            if (!activity.createPending &&
                activity.createCharPanel?.visibility != View.VISIBLE
            ) {
                activity.showCharSelectLobby()
            }
            activity.gameOptions?.clearDeathMode()
            activity.miniMap?.clearMap()
            activity.miniMap?.visibility = View.GONE
            activity.itemObtain?.release()
            activity.cardGet?.release()
            activity.chatBox?.clear()
            activity.whisperBoxOverlay?.clearAll()
            activity.chatRoomOverlay?.dismissSilent()
            activity.chatRoomCreateOverlay?.hide()
            activity.partyOverlay?.dismiss()
            activity.questOverlay?.dismiss()
            activity.questStatusOverlay?.bind(null)
            activity.pvpCountOverlay?.clear()
            activity.pvpTimerOverlay?.clear()
            activity.partyHelperOverlay?.hide()
            activity.guildOverlay?.dismiss()
            activity.guildHelperOverlay?.hide()
            activity.guildCompanionOverlay?.hide()
            activity.basicInfo?.clear()
            activity.npcDialogOverlay?.clear()
            activity.npcStoreOverlay?.dismiss()
            activity.talkBoxInputOverlay?.dismiss()
            activity.closeMerchantUi()
            activity.shopSigns?.clear()
            activity.chatRooms?.clear()
            activity.statusOverlay?.dismiss()
            activity.levelUpButton?.dismiss()
            activity.cashShopIcon?.hideIcon()
            activity.chaosQuickTray?.hideTray()
            activity.cashShopOverlay?.resetSession()
            activity.storageOverlay?.dismiss(false)
            activity.inventoryOverlay?.dismiss()
            activity.equipmentOverlay?.dismiss()
            activity.tradeOverlay?.dismiss()
            activity.skillOverlay?.dismiss()
            activity.skillOverlay?.bind(null, 0)
            activity.skillOverlay?.setCharacter(null)
            activity.statusIconsOverlay?.bind(null)
            activity.hotkeyOverlay?.setCharacter(null)
            activity.hotkeyOverlay?.bind(null)
            activity.hotkeyOverlay?.bindSkills(null)
            activity.hotkeyOverlay?.bindStatus(null)
            activity.battlePadOverlay?.bindStatus(null)
            activity.emotionOverlay?.dismiss()
            activity.emotionFx?.clear()
            activity.lockOnFx?.clear()
            activity.pvpCircleFx?.clear()
            activity.entityDialog?.clear()
            activity.boundMiniMapKey = null
            activity.boundTownInfoMap = null
            activity.boundNaviRouteMap = null
            // As in logout, the GL view is paused and hidden, and the map and world fields are
            // nulled so the next map-enter reloads and rebinds.
            glView.onPause()
            glView.visibility = View.GONE
            mapHost.visibility = View.GONE
            activity.loadingOverlay?.hide()
            activity.loadedMapName = null
            activity.loadingMapName = null
            activity.currentWorld = null
            activity.attachedKey = null
            activity.entityController?.detach()
            activity.strFxController?.clear()
            activity.level99AuraController?.clear()
            activity.groundItemController?.setStore(null)
            activity.groundItemController?.setWorld(null)
            activity.mapAmbient.detach()
            activity.bgm.playLogin()
        }
    }
}
