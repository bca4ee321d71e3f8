/*
 * Draws a count-up timer and a one-shot banner animation as sprite bitmaps at the top of a
 * fixed-size host, visible only while the player holds first place. onRanking drives showTimer and
 * hideTimer. showTimer starts a once-per-second tick on the main looper, and each tick renders
 * digits on a background dispatcher and posts the bitmap back to Main. Sprite assets load once on
 * IO at construction and are assigned together on Main; until then renders produce nothing, and
 * loadAssets catches up the timer and plays a pending banner. The flags showing and firstShow,
 * plus the runnable handles timerTick and bannerFrame, are checked by ticks and coroutines before
 * they touch the views.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.ActFile
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.SprFile

/**
 * Shows the elapsed-time header during TimeAttack, and plays the
 * `timeattack.act/spr` banner once per episode.
 *
 * Rendering goes through `AvatarRenderer.frameToBitmap`. The banner plays
 * its frames once and is then cleared.
 */
class PvPTimerOverlay(
    context: Context,
    private val dataStore: RemoteDataStore,
    private val scope: CoroutineScope,
) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    /**
     * Both the timer tick and banner frames are posted here, so removeCallbacks in the stop and
     * cancel methods acts on the same queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val timerView: ImageView
    private val bannerView: ImageView

    private val column: LinearLayout

    /**
     * Kept so onDetachedFromWindow can cancel a load that is still running.
     */
    private var loadJob: Job? = null
    /**
     * These four are assigned only inside loadAssets' Main block. The timefont pair is required
     * for anything to draw; the banner pair may stay null.
     */
    private var timefontAct: ActFile? = null
    private var timefontSpr: SprFile? = null
    private var timeAtkAct: ActFile? = null
    private var timeAtkSpr: SprFile? = null

    /**
     * showing gates every late view update; coroutines and runnables that finish after a hide see
     * false and do nothing.
     */
    private var showing = false
    private var firstShow = true
    /**
     * Whole seconds since the epoch, set when a tick sequence starts; elapsed time is always
     * recomputed from it.
     */
    private var startTsSec: Int = 0
    /**
     * Each holds the runnable currently queued on mainHandler, so it can be removed later.
     */
    private var timerTick: Runnable? = null
    private var bannerFrame: Runnable? = null

    /**
     * The column stacks the timer above the banner, centered at the top. The overlay starts hidden
     * and ignores touch and focus, and asset loading starts immediately, so scope must be active
     * at construction.
     */
    init {
        timerView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            val lp = LinearLayout.LayoutParams(dp(TIMER_W), dp(TIMER_H))
            lp.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = lp
        }
        bannerView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            val lp = LinearLayout.LayoutParams(dp(TA_W), dp(TA_H))
            lp.gravity = Gravity.CENTER_HORIZONTAL
            lp.topMargin = dp(-12)
            layoutParams = lp
        }
        column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(timerView)
            addView(bannerView)
        }
        addView(
            column,
            LayoutParams(dp(HOST_W), dp(HOST_H)).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            },
        )
        firstShow = true
        visibility = GONE
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        loadJob = scope.launch(Dispatchers.IO) { loadAssets() }
    }

    /**
     * Only rank 1 with a nonzero total shows the timer; total 0 hides it even at rank 1. Repeated
     * first-place calls are no-ops because showTimer returns early while showing.
     */
    fun onRanking(ranking: Int, total: Int) {
        if (total > 0 && ranking == 1) {
            showTimer()
        } else {
            hideTimer()
        }
    }

    /**
     * Unlike a hide from onRanking, this rearms firstShow, so the next show plays the banner
     * again.
     */
    fun clear() {
        firstShow = true
        hideTimer()
    }


    /**
     * The banner check tests the timefont asset, not the banner asset, because all four fields are
     * set together.
     */
    private fun showTimer() {
        if (showing) return
        showing = true
        visibility = VISIBLE
        startElapsedTimer()
        // The banner plays only on the first show after construction or clear(). Hiding through
        // onRanking leaves firstShow false, so showing again does not replay it. Before the assets
        // are published (all together), firstShow stays set and loadAssets plays it.
        if (firstShow && timefontAct != null) {
            playTimeAttackBanner()
            firstShow = false
        }
    }

    /**
     * Clearing both images keeps a later show from flashing stale digits or a leftover banner
     * frame.
     */
    private fun hideTimer() {
        showing = false
        visibility = GONE
        stopElapsedTimer()
        cancelBanner()
        timerView.setImageBitmap(null)
        bannerView.setImageBitmap(null)
    }

    /**
     * Returns early if a tick already exists, so the original start time is kept. Time 0 is drawn
     * at once, and ticks follow every 1000 ms. Each tick works from the wall clock, so delays in
     * posting do not add up. coerceAtLeast(0) covers the clock moving backwards.
     */
    private fun startElapsedTimer() {
        if (timerTick != null) return
        startTsSec = (System.currentTimeMillis() / 1000L).toInt()
        renderElapsed(0)
        val runnable = object : Runnable {
            override fun run() {
                if (!showing) return
                val now = (System.currentTimeMillis() / 1000L).toInt()
                val elapsed = (now - startTsSec).coerceAtLeast(0)
                renderElapsed(elapsed)
                // The same object reposts itself, so removing timerTick always removes the queued
                // instance.
                mainHandler.postDelayed(this, 1000)
            }
        }
        timerTick = runnable
        mainHandler.postDelayed(runnable, 1000)
    }

    private fun stopElapsedTimer() {
        timerTick?.let { mainHandler.removeCallbacks(it) }
        timerTick = null
    }

    /**
     * Each second renders in its own coroutine, and the bitmap is applied only if the overlay is
     * still showing when it reaches Main.
     */
    private fun renderElapsed(seconds: Int) {
        scope.launch(Dispatchers.Default) {
            val bmp = renderTimerBitmap(seconds) ?: return@launch
            withContext(Dispatchers.Main) {
                if (showing) timerView.setImageBitmap(bmp)
            }
        }
    }

    /**
     * Returns null until the timefont assets are loaded. Example: 75 s gives "01:15", five 50 px
     * cells, 250 wide, so drawing starts at x = (300 − 250) / 2 = 25. 42 s gives "42", 100 wide,
     * starting at x = 100. The bitmap has fixed pixel dimensions, and FIT_XY stretches it into the
     * dp-sized view.
     */
    private fun renderTimerBitmap(seconds: Int): Bitmap? {
        val act = timefontAct ?: return null
        val spr = timefontSpr ?: return null
        val m = seconds / 60
        val s = seconds % 60
        // Under a minute only the seconds are shown; otherwise mm:ss.
        val text = if (m == 0) {
            s.toString().padStart(2, '0')
        } else {
            "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
        }

        val cellW = 50
        val totalW = if (m == 0) 100 else 250
        val bmp = Bitmap.createBitmap(TIMER_W, TIMER_H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        var x = (TIMER_W - totalW) shr 1

        for (ch in text) {
            val action = timerCharToAction(ch)
            // A character with no glyph is skipped without advancing x.
            if (action < 0) continue
            drawAction(canvas, act, spr, action, x.toFloat(), TIMER_Y.toFloat())
            x += cellW
        }
        return bmp
    }

    /**
     * Needs action 0 with at least one frame. Frame 0 is started directly by the run() call below,
     * and later frames follow every 100 ms. With 12 frames, the last is posted about 1100 ms in,
     * and the clear comes 300 ms after that.
     */
    private fun playTimeAttackBanner() {
        val act = timeAtkAct ?: return
        val spr = timeAtkSpr ?: return
        if (act.actions.isEmpty() || act.actions[0].frames.isEmpty()) return
        cancelBanner()

        // Post every 100ms, advance one frame per tick.
        var frame = 0
        val totalFrames = act.actions[0].frames.size
        val runnable = object : Runnable {
            override fun run() {
                if (!showing) return
                // Copied because frame is incremented before the coroutine reads it.
                val current = frame
                scope.launch(Dispatchers.Default) {
                    val bmp = Bitmap.createBitmap(TA_W, TA_H, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    drawActionFrame(canvas, act, spr, 0, current, 80f, TA_Y.toFloat())
                    withContext(Dispatchers.Main) {
                        if (showing) bannerView.setImageBitmap(bmp)
                    }
                }
                frame += 1
                if (frame < totalFrames) {
                    // Updated on each tick so cancelBanner removes whichever frame is pending.
                    bannerFrame = this
                    mainHandler.postDelayed(this, 100)
                } else {
                    // A short pause, then clear the banner.
                    val reset = Runnable {
                        // The clear does not check showing; it blanks the banner and drops the
                        // handle.
                        bannerView.setImageBitmap(null); bannerFrame = null
                    }
                    mainHandler.postDelayed(reset, 300)
                    // Stored so a hide during the pause also removes the pending clear.
                    bannerFrame = reset
                }
            }
        }
        bannerFrame = runnable
        runnable.run()
    }

    private fun cancelBanner() {
        bannerFrame?.let { mainHandler.removeCallbacks(it) }
        bannerFrame = null
        bannerView.setImageBitmap(null)
    }

    // -- Asset loading ---------------------------------------------------

    private suspend fun loadAssets() {
        // Tries each EFFECT_DIRS entry in order under sprite/ and returns the first file
        // ensureFile yields.
        fun find(name: String): File? {
            for (dir in EFFECT_DIRS) {
                val f = dataStore.ensureFile("sprite/$dir/$name")
                if (f != null) return f
            }
            return null
        }

        // If either timefont file is missing or fails to parse, loading stops before the Main
        // block, so nothing is assigned and the timer never draws. Banner files are optional, and
        // their failures become null.
        val font = find("timefont.act") ?: return
        val fontSpr = find("timefont.spr") ?: return
        val bannerAct = find("timeattack.act")
        val bannerSpr = find("timeattack.spr")

        val fontActLoaded = runCatching { ActFile.load(font) }.getOrNull() ?: return
        val fontSprLoaded = runCatching { SprFile.load(fontSpr) }.getOrNull() ?: return
        val banner = bannerAct?.let { runCatching { ActFile.load(it) }.getOrNull() }
        val bannerSprLoaded = bannerSpr?.let { runCatching { SprFile.load(it) }.getOrNull() }

        withContext(Dispatchers.Main) {
            timefontAct = fontActLoaded
            timefontSpr = fontSprLoaded
            timeAtkAct = banner
            timeAtkSpr = bannerSprLoaded
            // Catch up if the counter was already ticking while assets were loading, and play the
            // banner that waited for them.
            if (showing) {
                val now = (System.currentTimeMillis() / 1000L).toInt()
                renderElapsed((now - startTsSec).coerceAtLeast(0))
                if (firstShow) {
                    playTimeAttackBanner()
                    firstShow = false
                }
            }
        }
    }

    /**
     * Draws the middle frame of the action, index size / 2: index 2 for both 4 and 5 frames. For
     * timer characters, the action id is the digit itself.
     */
    private fun drawAction(canvas: Canvas, act: ActFile, spr: SprFile, actionId: Int, x: Float, y: Float) {
        val action = act.actions.getOrNull(actionId) ?: return
        if (action.frames.isEmpty()) return
        val mid = action.frames.size / 2
        drawClips(canvas, spr, action.frames[mid].clips, x, y)
    }

    /**
     * An action or frame index out of range draws nothing.
     */
    private fun drawActionFrame(
        canvas: Canvas,
        act: ActFile,
        spr: SprFile,
        actionId: Int,
        frameId: Int,
        x: Float,
        y: Float,
    ) {
        val action = act.actions.getOrNull(actionId) ?: return
        val frame = action.frames.getOrNull(frameId) ?: return
        drawClips(canvas, spr, frame.clips, x, y)
    }

    /**
     * Each clip is scaled and then centered on (x + clip.x, y + clip.y). Example: a 40×20 image at
     * scale 2 with clip offset (0,0), x = 80 and y = 80 fills (40,60)–(120,100). Mirroring flips
     * about that box's center, so the box stays in place. Images the renderer cannot produce are
     * skipped.
     */
    private fun drawClips(canvas: Canvas, spr: SprFile, clips: List<ActFile.Clip>, x: Float, y: Float) {
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        for (clip in clips) {
            // sprType 1 refers to images stored after the indexed ones,
            // so its number is offset by the indexed count.
            val flat = if (clip.sprType == 1) spr.indexedCount + clip.sprNo else clip.sprNo
            val bmp = AvatarRenderer.frameToBitmap(spr, flat) ?: continue
            val w = bmp.width * clip.scaleX
            val h = bmp.height * clip.scaleY
            val dx = x + clip.x - w / 2f
            val dy = y + clip.y - h / 2f
            val dst = Rect(dx.toInt(), dy.toInt(), (dx + w).toInt(), (dy + h).toInt())
            if (clip.mirror) {
                canvas.save()
                canvas.scale(-1f, 1f, dst.exactCenterX(), dst.exactCenterY())
                canvas.drawBitmap(bmp, null, dst, paint)
                canvas.restore()
            } else {
                canvas.drawBitmap(bmp, null, dst, paint)
            }
        }
    }

    /**
     * Digits map to actions 0–9 and the colon to ACTION_COLON; anything else returns −1 and is
     * skipped by the caller.
     */
    private fun timerCharToAction(ch: Char): Int = when (ch) {
        in '0'..'9' -> ch - '0'
        ':' -> ACTION_COLON
        else -> -1
    }

    /**
     * Truncates toward zero and never returns less than 1; at density 2.75, dp(110) gives 302.
     */
    private fun dp(v: Int): Int = (v * density).toInt().coerceAtLeast(1)

    /**
     * hideTimer stops ticks and the banner, and render coroutines already on scope find showing
     * false and leave the views alone.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        hideTimer()
        loadJob?.cancel()
    }

    /**
     * TIMER_W/H and TA_W/H size the views in dp and also serve as the raw pixel size of the
     * rendered bitmaps. TIMER_Y and TA_Y are the y origin for drawing in those bitmaps.
     */
    companion object {
        private const val HOST_W = 360
        private const val HOST_H = 250
        private const val TIMER_W = 300
        private const val TIMER_H = 110
        private const val TIMER_Y = 60
        private const val TA_W = 360
        private const val TA_H = 128
        private const val TA_Y = 80
        private const val ACTION_COLON = 10
        /**
         * Searched in listed order; the first directory holding a file wins.
         */
        private val EFFECT_DIRS = listOf("이펙트", "이팩트")
    }
}
