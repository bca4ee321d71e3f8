package net.telvetra.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.telvetra.client.data.MissingResourceTracker
import net.telvetra.client.data.baseUrl
import net.telvetra.client.data.serveFolder
import net.telvetra.client.world.gatBytes
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.GameServerStub
import java.io.Closeable
import java.io.File

/** Runs the main looper until [cond] holds, while the IO work of the program goes on. */
internal fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Starts MainActivity as Android does; the licence gate refuses (no master answers), its dialog is
 * put away, and the test goes on behind the gate by calling onSubscriptionGatePassed().
 */
internal fun startBehindGate(): MainActivity {
    Config.masterBaseUrl = "http://127.0.0.1:9"
    ShadowDialog.reset()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil { ShadowDialog.getLatestDialog() != null }
    ShadowDialog.getLatestDialog().dismiss()
    ShadowDialog.reset()
    activity.onSubscriptionGatePassed()
    return activity
}

/** Every TextView under [root] whose text is [text] and that is shown. */
internal fun findText(root: View, text: String): TextView? {
    if (root is TextView && root.text.toString() == text && root.isShown) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}

/**
 * The game-server stand-in and a file server for the client data on 127.0.0.1: a login list naming
 * the stand-in and a small prontera.gat are served, and Config points at them.
 */
internal class StandIn(tmp: TemporaryFolder, pin: String? = null) : Closeable {
    val game: GameServerStub = GameServerStub.start(0, pin)
    val web: File = tmp.newFolder()
    private val files = serveFolder(web)

    init {
        put(
            MainActivity.LOGIN_LIST,
            ("<clientinfo><connection><display>Stand-in</display><address>127.0.0.1</address>" +
                "<port>${game.port()}</port></connection></clientinfo>").toByteArray(),
        )
        put("prontera.gat", gatBytes(4, 4, IntArray(16)))
        Config.dataBaseUrl = files.baseUrl
        Config.patchBaseUrl = "http://127.0.0.1:9"
        Config.updateBaseUrl = "http://127.0.0.1:9"
    }

    /** Puts a file of client data on the file server, where an earlier test may have found none. */
    fun put(path: String, bytes: ByteArray) {
        File(web, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        MissingResourceTracker.clearPath(path)
    }

    override fun close() {
        game.close()
        files.stop(0)
    }
}

/** Starts behind the gate and waits for the Login screen of the sole connection. */
internal fun startAtLogin(): MainActivity =
    startBehindGate().also { a -> waitUntil { a.authScreen == MainActivity.AuthScreen.Login } }

internal fun MainActivity.login(user: String, password: String) = loginPanel.onLogin!!(user, password, false)

/** Logs in and picks the stand-in's char server, then waits for the lobby. */
internal fun MainActivity.intoLobby(user: String = "hero") {
    login(user, "secret")
    waitUntil { authScreen == MainActivity.AuthScreen.Server }
    serverPanel!!.onSelect!!(0)
    waitUntil { charSelectPanel?.isShown == true && !viewModel.state.value.loading }
}

/** From the Login screen: lobby, a new character in slot 0, and into the map until it is loaded. */
internal fun MainActivity.enterMap(name: String = "Knight") {
    intoLobby()
    charSelectPanel!!.onCreate!!(0)
    createCharPanel!!.onCreate!!(name, 0)
    waitUntil { viewModel.state.value.characters.isNotEmpty() }
    charSelectPanel!!.onStart!!(viewModel.state.value.characters[0])
    waitUntil { currentWorld != null }
}
