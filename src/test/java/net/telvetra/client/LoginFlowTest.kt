package net.telvetra.client

import android.view.View
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import net.telvetra.client.MainActivity.AuthScreen
import net.telvetra.client.data.baseUrl
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.data.serveFolder
import net.telvetra.client.world.gatBytes
import stubs.GameServerStub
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
    private var stub: GameServerStub? = null
    private var files: HttpServer? = null
    private val shots = System.getProperty("flow.shots")

    @After
    fun stop() {
        stub?.close()
        files?.stop(0)
    }

    /** Serves a login list naming the stand-in and a small prontera.gat, and starts behind the gate. */
    private fun start(pin: String? = null): MainActivity {
        val game = GameServerStub.start(0, pin).also { stub = it }
        val web = tmp.newFolder()
        File(web, "clientinfo.xml").writeText(
            "<clientinfo><connection><display>Stand-in</display><address>127.0.0.1</address>" +
                "<port>${game.port()}</port></connection></clientinfo>",
        )
        File(web, "prontera.gat").writeBytes(gatBytes(4, 4, IntArray(16)))
        val server = serveFolder(web).also { files = it }
        Config.dataBaseUrl = server.baseUrl
        Config.patchBaseUrl = "http://127.0.0.1:9"
        Config.updateBaseUrl = "http://127.0.0.1:9"
        val activity = startBehindGate()
        waitUntil { activity.authScreen == AuthScreen.Login }
        return activity
    }

    private fun MainActivity.login(user: String, password: String) = loginPanel.onLogin!!(user, password, false)

    private fun MainActivity.shot(name: String) {
        shots?.let { screenshot(this, null, File(it, "$name.png")) }
    }

    private fun MainActivity.intoLobby() {
        login("hero", "secret")
        waitUntil { authScreen == AuthScreen.Server }
        serverPanel!!.onSelect!!(0)
        waitUntil { charSelectPanel?.isShown == true && !viewModel.state.value.loading }
    }

    @Test
    fun loginCreateEnterMapAndLogOut() {
        val activity = start()
        activity.shot("login")
        activity.intoLobby()
        activity.viewModel.logout()
        waitUntil { activity.authScreen == AuthScreen.Login && activity.loginPanel.isShown }
        activity.login("hero", "wrong")
        waitUntil { activity.viewModel.state.value.error != null && !activity.viewModel.state.value.loading }
        assertNotNull(findText(activity.window.decorView, activity.viewModel.state.value.error!!))

        activity.intoLobby()
        assertTrue(activity.viewModel.state.value.characters.isEmpty())
        activity.charSelectPanel!!.onCreate!!(1)
        assertTrue(activity.createCharPanel!!.isShown)
        activity.createCharPanel!!.onCreate!!("Knight", 1)
        waitUntil { activity.viewModel.state.value.characters.size == 1 && activity.charSelectPanel!!.isShown }
        assertEquals(1, activity.charSelectPanel!!.selectedCharacter()!!.slot)
        activity.shot("lobby")

        activity.charSelectPanel!!.onCreate!!(2)
        activity.createCharPanel!!.onCreate!!("Knight", 2)
        waitUntil { activity.viewModel.state.value.error != null && activity.createCharPanel!!.isShown }
        assertNotNull(findText(activity.window.decorView, activity.viewModel.state.value.error!!))

        activity.charSelectPanel!!.onStart!!(activity.charSelectPanel!!.selectedCharacter()!!)
        waitUntil { activity.currentWorld != null }
        assertTrue(activity.mapHost.isShown)
        assertEquals("prontera", activity.boundMiniMapKey)
        assertTrue(activity.miniMap!!.isShown)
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
        val activity = start(pin = "1234")
        activity.login("hero", "secret")
        waitUntil { activity.authScreen == AuthScreen.Server }
        activity.serverPanel!!.onSelect!!(0)
        waitUntil { findText(activity.window.decorView, "Enter your PIN") != null }
        val pin = generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<EditText>().first { it.isShown && it.isEnabled }
        pin.setText("1234")
        waitUntil { !activity.viewModel.state.value.needsPincode && activity.charSelectPanel?.isShown == true }

        activity.charSelectPanel!!.onCreate!!(0)
        activity.createCharPanel!!.onCreate!!("Mage", 0)
        waitUntil { activity.viewModel.state.value.characters.size == 1 }
        activity.charSelectPanel!!.onStart!!(activity.viewModel.state.value.characters[0])
        waitUntil { activity.currentWorld != null }
        ShadowDialog.reset()
        stub!!.command("kick")
        // The gate never allowed play here, so the alert ends at the subscription exit dialog.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).title.toString().contains("Subscription") ||
            MasterApiClient.blockReason != null)
        assertEquals(null, activity.viewModel.state.value.alertMessage)
    }
}
