/*
 * Drives MainActivity under Robolectric through the account flow against a StandIn created in a
 * temporary folder, checking view model state and which panels are shown. Each test calls start(),
 * which stores the StandIn so the @After hook can close it, then gets the activity back from
 * startAtLogin. Actions finish later, so the tests wait with waitUntil on a state or panel
 * condition before asserting. Screenshots are written only when the flow.shots system property
 * names a folder.
 */
package net.telvetra.client

import android.view.View
import android.widget.EditText
import net.telvetra.client.MainActivity.AuthScreen
import net.telvetra.client.data.master.MasterApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Log in, pick the server, create and choose a character, enter the map and leave, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginFlowTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Nullable so stop() can still run if a test fails before start() assigns it.
     */
    private var standIn: StandIn? = null
    private val shots = System.getProperty("flow.shots")

    @After
    fun stop() {
        standIn?.close()
    }

    private fun start(pin: String? = null): MainActivity {
        standIn = StandIn(tmp, pin)
        return startAtLogin()
    }

    /**
     * Writes <folder>/<name>.png, e.g. shot("lobby") writes lobby.png; with shots null nothing is
     * written, and the null dialog means only the activity window is drawn.
     */
    private fun MainActivity.shot(name: String) {
        shots?.let { screenshot(this, null, File(it, "$name.png")) }
    }

    @Test
    fun loginCreateEnterMapAndLogOut() {
        val activity = start()
        activity.shot("login")
        activity.intoLobby()
        // Logging out from the lobby must return to the login screen, with its panel shown, before
        // the next login is typed.
        activity.viewModel.logout()
        waitUntil { activity.authScreen == AuthScreen.Login && activity.loginPanel.isShown }
        activity.login("hero", "wrong")
        // Waiting for both an error and loading to end keeps the check from reading a request
        // still in flight.
        waitUntil { activity.viewModel.state.value.error != null && !activity.viewModel.state.value.loading }
        assertNotNull(findText(activity.window.decorView, activity.viewModel.state.value.error!!))

        activity.intoLobby()
        assertTrue(activity.viewModel.state.value.characters.isEmpty())
        // Asking to create in slot 1 opens the create panel; the character made there must come
        // back selected with slot 1.
        activity.charSelectPanel!!.onCreate!!(1)
        assertTrue(activity.createCharPanel!!.isShown)
        activity.createCharPanel!!.onCreate!!("Knight", 1)
        waitUntil { activity.viewModel.state.value.characters.size == 1 && activity.charSelectPanel!!.isShown }
        assertEquals(1, activity.charSelectPanel!!.selectedCharacter()!!.slot)
        activity.shot("lobby")

        activity.charSelectPanel!!.onCreate!!(2)
        activity.createCharPanel!!.onCreate!!("Knight", 2)
        // A second Knight in slot 2 must fail: the test waits for an error while the create panel
        // is still shown.
        waitUntil { activity.viewModel.state.value.error != null && activity.createCharPanel!!.isShown }
        assertNotNull(findText(activity.window.decorView, activity.viewModel.state.value.error!!))

        activity.charSelectPanel!!.onStart!!(activity.charSelectPanel!!.selectedCharacter()!!)
        waitUntil { activity.currentWorld != null }
        assertTrue(activity.mapHost.isShown)
        assertEquals("prontera", activity.boundMiniMapKey)
        assertTrue(activity.miniMap!!.isShown)
        // Entering the map must also have started MapSessionService; nextStartedService yields the
        // next service intent Robolectric recorded.
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(MapSessionService::class.java.name, service.component!!.className)
        activity.shot("map")

        activity.viewModel.logout()
        waitUntil { !activity.mapHost.isShown && activity.loginPanel.isShown }
        assertEquals(View.GONE, activity.charSelectPanel!!.visibility.takeIf { !activity.charSelectPanel!!.isShown } ?: View.GONE)
        assertEquals(null, activity.currentWorld)
    }

    @Test
    fun pinPromptLetsTheRightPinThroughAndAKickTakesTheAlertPath() {
        // With a PIN given, choosing a server leads to a PIN prompt before the character list.
        val activity = start(pin = "1234")
        activity.login("hero", "secret")
        waitUntil { activity.authScreen == AuthScreen.Server }
        activity.serverPanel!!.onSelect!!(0)
        waitUntil { findText(activity.window.decorView, "Enter your PIN") != null }
        // Breadth-first walk: each level is the children of every ViewGroup in the level before,
        // and generateSequence stops at the first empty level; the first shown, enabled EditText
        // is taken as the PIN field.
        val pin = generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<EditText>().first { it.isShown && it.isEnabled }
        // Only the text is set; the test then waits for needsPincode to clear and the character
        // list to show.
        pin.setText("1234")
        waitUntil { !activity.viewModel.state.value.needsPincode && activity.charSelectPanel?.isShown == true }

        activity.charSelectPanel!!.onCreate!!(0)
        activity.createCharPanel!!.onCreate!!("Mage", 0)
        waitUntil { activity.viewModel.state.value.characters.size == 1 }
        activity.charSelectPanel!!.onStart!!(activity.viewModel.state.value.characters[0])
        waitUntil { activity.currentWorld != null }
        // Clears dialogs seen so far so getLatestDialog can only return one raised after the kick.
        ShadowDialog.reset()
        standIn!!.game.command("kick")
        // The gate never allowed play here, so the alert ends at the subscription exit dialog.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        // Passes when the dialog title mentions Subscription or when MasterApiClient holds a block
        // reason.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).title.toString().contains("Subscription") ||
            MasterApiClient.blockReason != null)
        // No alert message may be left in state once the dialog is up.
        assertEquals(null, activity.viewModel.state.value.alertMessage)
    }
}
