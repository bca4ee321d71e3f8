/*
 * Starts MainActivity with Robolectric and checks that the licence gate, with no master server
 * answering, shows an AlertDialog carrying MasterApiClient.blockReason whose positive button
 * finishes the activity. awaitDialog polls the main looper until that dialog appears. screenshot,
 * used by the map and login flow tests too, draws the activity window and an optional dialog into
 * a PNG.
 */
package net.telvetra.client

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import net.telvetra.client.data.master.MasterApiClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The start: with no master server answering, the licence gate ends at the subscription dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun startWithoutMasterEndsAtSubscriptionDialogWhoseButtonFinishes() {
        // Config.masterBaseUrl is global, so it is set before setup for the first master request
        // to use it.
        Config.masterBaseUrl = "http://127.0.0.1:9"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dialog = awaitDialog()
        assertFalse(activity.subscriptionGatePassed)
        // blockReason must be set by now; if it is null the !! throws and the test fails.
        assertTrue(shadowOf(dialog).message.toString().contains(MasterApiClient.blockReason!!))
        System.getProperty("start.screenshot")?.let { screenshot(activity, dialog, File(it)) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work posted by the click so isFinishing is set before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    private fun awaitDialog(): AlertDialog {
        // Gives up after 10 seconds of wall-clock time; each pass runs queued main-looper tasks,
        // returns the newest dialog if it is an AlertDialog, else sleeps 20 ms.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { return it }
            Thread.sleep(20)
        }
        error("no dialog")
    }
}

/** Draws the activity's window and, over it, the dialog's window into a PNG. */
internal fun screenshot(activity: MainActivity, dialog: android.app.Dialog?, out: File) {
    val decor = activity.window.decorView
    // Clamped to at least 1 because createBitmap rejects a zero width or height, as before the
    // first layout.
    val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    decor.draw(canvas)
    dialog?.window?.decorView?.let { d ->
        canvas.save()
        // Centres the dialog, e.g. a 1080-wide window and a 600-wide dialog give an x offset of
        // 240.
        canvas.translate((decor.width - d.width) / 2f, (decor.height - d.height) / 2f)
        d.draw(canvas)
        canvas.restore()
    }
    // A failed mkdirs is not checked here; it would show up when the stream opens.
    out.parentFile?.mkdirs()
    // PNG is lossless, so the quality 100 has no effect.
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
