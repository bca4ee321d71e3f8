/*
 * Boots MainActivity behind the gate against a local HTTP server rooted at a fresh temporary
 * folder, which put fills with update.json, patch lists, THOR patches and clientinfo. Each test
 * then checks the update dialog, the patched files, the recorded patch id and the Service screen.
 * The client folder and the progress file stay in the app's files directory across the boots of
 * one test, so a later boot sees what an earlier one wrote.
 */
package net.telvetra.client

import android.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import net.telvetra.client.MainActivity.AuthScreen
import net.telvetra.client.data.baseUrl
import net.telvetra.client.data.serveFolder
import net.telvetra.client.data.thor.ThorFixtures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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

/** Behind the gate: update check, patcher and the Service screen, against a local file server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BootTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var web: File
    private lateinit var server: HttpServer
    /**
     * Where patched client files land; a getter, so it reads the application of the running test.
     */
    private val root get() = File(RuntimeEnvironment.getApplication().filesDir, "client")

    @Before
    fun serve() {
        web = tmp.newFolder("web")
        server = serveFolder(web)
        // Three roots on one server: the update check at the top, the patch list under patch/ and
        // client data under data/, so put("patch/…") feeds the patcher and put("data/…") the data
        // store.
        Config.updateBaseUrl = server.baseUrl
        Config.patchBaseUrl = server.baseUrl + "/patch"
        Config.dataBaseUrl = server.baseUrl + "/data"
    }

    @After
    fun stop() = server.stop(0)

    private fun put(path: String, bytes: ByteArray) = File(web, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    private fun put(path: String, text: String) = put(path, text.toByteArray())
    /**
     * Every entry has the same address and port, so only its label tells entries apart.
     */
    private fun connection(label: String) =
        "<connection><display>$label</display><address>127.0.0.1</address><port>6900</port></connection>"

    /**
     * Waits for any dialog and casts it; a dialog of another kind fails the cast.
     */
    private fun updateDialog(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun newerUpdateShowsNotesOpensApkAndLaterGoesOn() {
        put("update.json", """{"version_code": 131, "download_path": "app.apk", "notes_path": "notes.txt"}""")
        // The assertion expects the notes without their trailing newline.
        put("notes.txt", "Faster maps\n")
        val activity = startBehindGate()
        val dialog = updateDialog()
        assertEquals("Faster maps", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button starts an activity on the APK URL, resolved against the update base
        // URL.
        assertEquals("${server.baseUrl}/app.apk", shadowOf(activity).nextStartedActivity.data.toString())
        // Patching has not begun after the positive button; only the negative one lets it go on.
        assertFalse(activity.patchesReady)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { activity.patchesReady }
    }

    @Test
    fun mandatoryUpdateOffersNoWayOnAndOlderOneShowsNothing() {
        put("update.json", """{"version_code": 200, "download_path": "app.apk", "mandatory": true, "notes": "Required"}""")
        val blocked = startBehindGate()
        val dialog = updateDialog()
        assertEquals("Required", shadowOf(dialog).message.toString())
        assertNotEquals(android.view.View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Gives background work time, then runs the main looper once (the condition holds at
        // once), before checking that patching is still held back.
        Thread.sleep(300)
        waitUntil { true }
        assertFalse(blocked.patchesReady)

        // The same file is rewritten; with version 100 no dialog is shown and patching goes on.
        put("update.json", """{"version_code": 100, "download_path": "app.apk"}""")
        val older = startBehindGate()
        waitUntil { older.patchesReady }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun patchesLandWhereThorPathsPutThemAndAreRecordedOnce() {
        // Each line pairs a patch id with its file under patch/.
        put("patch/plist.txt", "1 one.thor\n2 two.thor\n")
        // A data\ prefix is dropped, a null body deletes the file, a .grf entry is not written,
        // and System\ and BGM\ keep their folders, as the assertions below check.
        put(
            "patch/one.thor",
            ThorFixtures.multi(
                listOf(
                    "data\\texture\\a.bmp" to "A".toByteArray(),
                    "data\\old.txt" to null,
                    "data\\extra.grf" to "G".toByteArray(),
                    "System\\itemInfo.lua" to "S".toByteArray(),
                    "BGM\\01.mp3" to "M".toByteArray(),
                ),
            ),
        )
        put("patch/two.thor", ThorFixtures.single("data\\b.txt", "B".toByteArray()))
        // A stale file for the null entry to remove.
        File(root, "old.txt").apply { parentFile!!.mkdirs() }.writeText("stale")

        val first = startBehindGate()
        waitUntil { first.patchesReady }
        assertEquals("A", File(root, "texture/a.bmp").readText())
        assertEquals("S", File(root, "System/itemInfo.lua").readText())
        assertEquals("M", File(root, "BGM/01.mp3").readText())
        assertEquals("B", File(root, "b.txt").readText())
        assertFalse(File(root, "old.txt").exists())
        assertFalse(File(root, "extra.grf").exists())
        val progress = File(RuntimeEnvironment.getApplication().filesDir, BuildConfig.TENANT_PATCH_PROGRESS_FILE)
        // The progress file holds the last applied id, 2, as text.
        assertEquals("2", progress.readText())

        // A second boot takes no patch at or below the recorded id, so a changed one doesn't land.
        put("patch/two.thor", ThorFixtures.single("data\\b.txt", "changed".toByteArray()))
        val second = startBehindGate()
        waitUntil { second.patchesReady }
        assertEquals("B", File(root, "b.txt").readText())
    }

    @Test
    fun aPatchWhoseEntryCantBeReadEndsThePatchStep() {
        put("patch/plist.txt", "1 one.thor\n2 bad.thor\n3 three.thor\n")
        put("patch/one.thor", ThorFixtures.single("data\\a.txt", "A".toByteArray()))
        // An empty file stored as a zlib stream: readContent refuses it.
        put("patch/bad.thor", ThorFixtures.single("data\\empty.txt", ByteArray(0)))
        put("patch/three.thor", ThorFixtures.single("data\\c.txt", "C".toByteArray()))
        val progress = File(RuntimeEnvironment.getApplication().filesDir, BuildConfig.TENANT_PATCH_PROGRESS_FILE)
        // Both boots stop at id 2: the progress stays 1, patch 3 never lands, and the app still
        // reaches the Service screen.
        repeat(2) {
            val activity = startBehindGate()
            waitUntil { activity.authScreen == AuthScreen.Service }
            assertEquals("1", progress.readText())
            assertFalse(File(root, "c.txt").exists())
        }
    }

    @Test
    fun serviceScreenListsConnectionsAndASoleOneOpensLogin() {
        // The second label carries a ^ff0000 colour prefix, which the screen does not show, since
        // the click below finds plain "Beta".
        put("data/clientinfo.xml", "<clientinfo>${connection("Alpha")}${connection("^ff0000Beta")}</clientinfo>")
        val activity = startBehindGate()
        waitUntil { activity.authScreen == AuthScreen.Service }
        assertNotNull(findText(activity.window.decorView, "Alpha"))
        // Saves a screenshot only when the service.screenshot property names a file.
        System.getProperty("service.screenshot")?.let { screenshot(activity, null, File(it)) }
        findText(activity.window.decorView, "Beta")!!.performClick()
        assertEquals(AuthScreen.Login, activity.authScreen)
        assertTrue(activity.loginPanel.isShown)
        assertEquals("127.0.0.1", activity.viewModel.state.value.host)

        // Removes the login list cached under the client folder, so the next boot takes the
        // one-entry list.
        File(root, MainActivity.LOGIN_LIST).delete()
        put("data/clientinfo.xml", "<clientinfo>${connection("Solo")}</clientinfo>")
        val sole = startBehindGate()
        // With a single connection the Service screen is passed over and Login opens.
        waitUntil { sole.authScreen == AuthScreen.Login }
        assertTrue(sole.loginPanel.isShown)
    }
}
