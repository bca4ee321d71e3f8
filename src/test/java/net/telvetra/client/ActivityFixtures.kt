package net.telvetra.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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
