/*
 * Shows a "ranking/total" count as a bitmap built from glyph sprites inside an ImageView, and
 * hides the view whenever total is zero or less. Construction starts loading the act and spr files
 * on the IO dispatcher. setData records the latest pair, plays a sound on a rise, and renders on
 * the Default dispatcher, posting the bitmap on Main only if that pair is still current. Until
 * both asset files load, renders return null, so loadAssets replays the last pair once they
 * arrive.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.ActFile
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.SprFile

/**
 * 랭킹 카운트 오버레이.
 * sprite/이펙트(없으면 sprite/이팩트) 의 rankfont.act+spr 글리프로 "N/M" 을 가로 중앙 정렬해 그린다.
 * total 이 이전 값보다 오르면 효과음("effect/number_change.wav")을 낸다.
 */
internal class PvPCountOverlay(
    context: Context,
    private val dataStore: RemoteDataStore,
    private val scope: CoroutineScope,
    private val sounds: WavSoundPlayer? = null,
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density

    private val canvasView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private var rankAct: ActFile? = null
    private var rankSpr: SprFile? = null
    /**
     * Int.MIN_VALUE marks that nothing is shown, so the first setData always passes the equality
     * check and never counts as an increase, because the lastTotal >= 0 test fails.
     */
    private var lastRanking = Int.MIN_VALUE
    private var lastTotal = Int.MIN_VALUE

    private var loadJob: Job? = null

    fun setData(ranking: Int, total: Int) {
        if (ranking == lastRanking && total == lastTotal) return
        // 효과음은 유효한 이전 total 보다 값이 올랐을 때만
        val increased = total > lastTotal && lastTotal >= 0
        lastRanking = ranking
        lastTotal = total
        if (total <= 0) {
            visibility = View.GONE
            // Dropping the bitmap means a later re-show stays blank until its new render lands.
            canvasView.setImageBitmap(null)
            return
        }
        visibility = View.VISIBLE
        if (increased) sounds?.play("effect/number_change.wav")
        // rankAct and rankSpr are read off the main thread here; if they are not loaded yet,
        // renderRankText returns null and the view gets an empty image.
        scope.launch(Dispatchers.Default) {
            // 렌더 도중 새 값이 들어왔으면 옛 결과는 버리고 최신 값만 표시
            val bitmap = renderRankText("$ranking/$total")
            withContext(Dispatchers.Main) {
                if (lastRanking == ranking && lastTotal == total) canvasView.setImageBitmap(bitmap)
            }
        }
    }

    /** 표시 상태를 초기화하고 숨기는 idempotent clear. */
    fun clear() {
        lastRanking = Int.MIN_VALUE
        lastTotal = Int.MIN_VALUE
        visibility = View.GONE
        canvasView.setImageBitmap(null)
    }

    init {
        visibility = View.GONE
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(canvasView, LayoutParams(dp(RANK_W), dp(RANK_H)))
        // Assets load once per instance; setData calls made before loading finishes draw nothing,
        // and loadAssets redraws the last pair afterwards.
        loadJob = scope.launch(Dispatchers.IO) { loadAssets() }
    }

    private suspend fun loadAssets() {
        // Both files must resolve and parse. A missing file or a load exception leaves the assets
        // null, so this instance never draws glyphs.
        val actFile = resolveRankFile("act") ?: return
        val sprFile = resolveRankFile("spr") ?: return
        val act = runCatching { ActFile.load(actFile) }.getOrNull() ?: return
        val spr = runCatching { SprFile.load(sprFile) }.getOrNull() ?: return
        withContext(Dispatchers.Main) {
            rankAct = act
            rankSpr = spr
            if (lastTotal > 0) {
                val r = lastRanking
                val t = lastTotal
                // Resetting the markers gets past setData's equality check so the same pair is
                // rendered again. Because lastTotal is now Int.MIN_VALUE, increased is false and
                // no sound plays.
                lastRanking = Int.MIN_VALUE
                lastTotal = Int.MIN_VALUE
                setData(r, t)   // 에셋 로드 뒤 마지막 값 다시 표시
            }
        }
    }

    private fun resolveRankFile(ext: String): File? {
        // Folders are tried in RANK_DIRS order, and the first file ensureFile returns wins. act
        // and spr are looked up separately, so they can come from different folders.
        for (d in RANK_DIRS) {
            dataStore.ensureFile("sprite/$d/rankfont.$ext")?.let { return it }
        }
        return null
    }

    private fun renderRankText(text: String): Bitmap? {
        val act = rankAct ?: return null
        val spr = rankSpr ?: return null
        val parts = text.split('/')
        // Text without a slash yields one part and no bitmap.
        if (parts.size < 2) return null
        val cell = 28
        val slashW = cell
        // Example: "3/12" gives 1*28 + 28 + 2*28 = 112 px, so x starts at (240 - 112) / 2 = 64.
        val totalWidth = parts[0].length * cell + slashW + parts[1].length * cell
        val bmp = Bitmap.createBitmap(RANK_W, RANK_H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        var x = (RANK_W - totalWidth) shr 1
        // 앞 숫자는 6px 위, 슬래시는 RANK_Y, 뒤 숫자는 6px 아래에 그린다
        for (ch in parts[0]) {
            val actionId = rankCharToAction(ch)
            if (actionId >= 0) {
                drawAction(canvas, act, spr, actionId, x.toFloat(), RANK_Y - 6f)
                x += cell
            }
        }
        drawAction(canvas, act, spr, ACTION_SLASH, x.toFloat(), RANK_Y.toFloat())
        x += slashW
        for (ch in parts[1]) {
            val actionId = rankCharToAction(ch)
            if (actionId >= 0) {
                drawAction(canvas, act, spr, actionId, x.toFloat(), RANK_Y + 6f)
                x += cell
            }
        }
        return bmp
    }

    /** 액션의 중간 프레임을 (x, y) 기준으로 그린다. */
    private fun drawAction(
        canvas: Canvas, act: ActFile, spr: SprFile,
        actionId: Int, x: Float, y: Float,
    ) {
        val action = act.actions.getOrNull(actionId) ?: return
        if (action.frames.isEmpty()) return
        // The middle frame is used: with 4 frames that is index 2, and with 1 frame it is index 0.
        val mainFrame = action.frames[action.frames.size / 2]
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        for (clip in mainFrame.clips) {
            // Clips with sprType 1 address the sprites stored after the indexed ones, so their
            // number is offset by indexedCount. With 20 indexed sprites, sprNo 3 becomes index 23.
            val spIdx = if (clip.sprType == 1) spr.indexedCount + clip.sprNo else clip.sprNo
            val bmp = AvatarRenderer.frameToBitmap(spr, spIdx) ?: continue
            val w = bmp.width * clip.scaleX
            val h = bmp.height * clip.scaleY
            // Clip offsets are relative to (x, y), and the scaled image is centred on that point.
            // The float edges are truncated to ints for the destination Rect.
            val left = clip.x + x - w / 2f
            val top = clip.y + y - h / 2f
            val rect = Rect(left.toInt(), top.toInt(), (left + w).toInt(), (top + h).toInt())
            if (clip.mirror) {
                canvas.save()
                // The flip is around the rect's centre, so the image stays in place and only its
                // pixels reverse; save/restore keeps the flip from affecting later clips.
                canvas.scale(-1f, 1f, rect.exactCenterX(), rect.exactCenterY())
                canvas.drawBitmap(bmp, null, rect, paint)
                canvas.restore()
            } else {
                canvas.drawBitmap(bmp, null, rect, paint)
            }
        }
    }

    /**
     * Converts dp to pixels by truncating, with a floor of 1 so the view size is never zero; 240
     * dp at density 2.0 gives 480 px.
     */
    private fun dp(v: Int) = (v * density).toInt().coerceAtLeast(1)

    private fun rankCharToAction(ch: Char): Int = when (ch) {
        '/' -> ACTION_SLASH
        in '0'..'9' -> ch - '0'
        else -> -1
    }

    companion object {
        /**
         * The bitmap is always RANK_W by RANK_H pixels, and FIT_XY stretches it to the dp-sized
         * view.
         */
        private const val RANK_W = 240
        private const val RANK_H = 96
        private const val RANK_Y = 52
        private const val ACTION_SLASH = 10   // rankfont.act 의 '/' 액션
        private val RANK_DIRS = listOf("이펙트", "이팩트")   // 앞에서부터 찾는 폴더 후보
    }
}
