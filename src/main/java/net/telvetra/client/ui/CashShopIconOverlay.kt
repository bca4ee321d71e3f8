/*
 * Shows a floating, clickable cash shop button made of a custom-drawn art view above a small
 * caption, stacked in a vertical column. It starts hidden with a generated badge bitmap. reloadArt
 * then decodes replacement art on the IO dispatcher and swaps it in on the main thread. setAllowed
 * and hideIcon control visibility and an endless pulse animation, whose value glowPulse sets the
 * size and strength of every glow, halo and sparkle on each frame. A touch listener toggles
 * pressed to shrink the art without consuming the event, so the click listener still calls onOpen.
 */
package net.telvetra.client.ui

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.Config

/**
 * Tenant cash shop shortcut (Chaos = gold zeny bag asset; others = skin / fallback).
 */
class CashShopIconOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onOpen: () -> Unit,
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    /**
     * Decided once at construction, so a change to Config.TENANT_SLUG afterwards has no effect; it
     * selects the PNG asset, the 46 dp size and the sparkles.
     */
    private val useChaosBag = Config.TENANT_SLUG.equals("chaos", ignoreCase = true)
    private val sizeDp = if (useChaosBag) CHAOS_SIZE_DP else DEFAULT_SIZE_DP
    /**
     * For example, 46 dp at density 2 gives 92 px; the floor of 1 keeps Bitmap.createBitmap in
     * drawnFallback from receiving a zero size.
     */
    private val iconPx = (sizeDp * density).toInt().coerceAtLeast(1)
    private val padPx = (PAD_DP * density).toInt()
    /**
     * Padding on both sides leaves room for the blur and halo passes that spread past the bitmap;
     * at density 2 this is 92 + 20 * 2 = 132 px.
     */
    private val hostPx = iconPx + padPx * 2

    private var allowed = false
    /**
     * Set only after a successful decode; once true, setAllowed(true) stops triggering new loads.
     */
    @Volatile private var usingSkinArt = false
    /**
     * Kept so reloadArt can cancel the previous load before starting another.
     */
    private var loadJob: Job? = null
    private var pressed = false
    /** 0.35..1 — drives outward golden glow; ticked by [glowAnimator]. */
    private var glowPulse = 0.55f

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0x66000000
    }
    /** Blurred silhouette ring (outer glow). */
    private val edgeGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /** Small sparkles around the icon. */
    private val sparkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFFFF6C0.toInt()
    }
    private val sparkCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFFFFFFF.toInt()
    }

    private val artView = object : View(context) {
        init {
            // A software layer is used because BlurMaskFilter, which every glow pass relies on, is
            // not rendered by hardware acceleration on many Android versions.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        override fun onDraw(canvas: Canvas) {
            val cx = width * 0.5f
            val cy = height * 0.5f
            val baseR = iconPx * 0.5f
            // Pressing shrinks the drawn art to 94 percent, so with iconPx 92 the radius goes from
            // 46 to 43.24 px.
            val scale = if (pressed) 0.94f else 1f
            val r = baseR * scale
            val rect = RectF(cx - r, cy - r, cx + r, cy + r)

            // Drop shadow (under icon; hidden partly behind bitmap)
            val shadowCy = cy + baseR * 0.42f + density * 2f
            shadowPaint.alpha = if (pressed) 70 else 95
            canvas.drawOval(
                cx - r * 0.62f,
                shadowCy - baseR * 0.18f,
                cx + r * 0.62f,
                shadowCy + baseR * 0.22f,
                shadowPaint,
            )

            // The shadow is drawn even with no usable bitmap; the glow and art passes are skipped
            // if the bitmap is null or recycled.
            val bmp = iconBmp?.takeIf { !it.isRecycled } ?: return

            // Read once so all passes in a frame use the same value.
            val pulse = glowPulse
            // Outer ember glow ring (blur bleeds past bitmap edges)
            val outerBlur = (5f + pulse * 6f) * density
            // SRC_IN fills the bitmap's alpha silhouette with one flat colour, and the OUTER blur
            // keeps only the halo outside that shape; at pulse 0.35 the alpha is 160 + 31.5, which
            // truncates to 191.
            edgeGlowPaint.colorFilter = PorterDuffColorFilter(
                Color.argb((160 + pulse * 90).toInt().coerceIn(140, 255), 0xFF, 0xC8, 0x50),
                PorterDuff.Mode.SRC_IN,
            )
            edgeGlowPaint.maskFilter = BlurMaskFilter(outerBlur, BlurMaskFilter.Blur.OUTER)
            canvas.drawBitmap(bmp, null, rect, edgeGlowPaint)

            // Inner bright rim tinting the silhouette
            val innerBlur = (2f + pulse * 2.5f) * density
            edgeGlowPaint.colorFilter = PorterDuffColorFilter(
                Color.argb((180 + pulse * 70).toInt().coerceIn(160, 255), 0xFF, 0xF5, 0xAA),
                PorterDuff.Mode.SRC_IN,
            )
            edgeGlowPaint.maskFilter = BlurMaskFilter(innerBlur, BlurMaskFilter.Blur.OUTER)
            canvas.drawBitmap(bmp, null, rect, edgeGlowPaint)

            // Extra wide soft halo (slightly larger pass)
            val haloScale = 1f + 0.04f + pulse * 0.04f
            val hr = r * haloScale
            val hrect = RectF(cx - hr, cy - hr, cx + hr, cy + hr)
            edgeGlowPaint.maskFilter = BlurMaskFilter(innerBlur * 0.8f, BlurMaskFilter.Blur.NORMAL)
            // Over the animator range the alpha runs from 118 to 170, so no clamp is needed here.
            edgeGlowPaint.colorFilter = PorterDuffColorFilter(
                Color.argb((90 + pulse * 80).toInt(), 0xFF, 0xDC, 0x64),
                PorterDuff.Mode.SRC_IN,
            )
            canvas.drawBitmap(bmp, null, hrect, edgeGlowPaint)

            // Reset filters for crisp art on top
            edgeGlowPaint.colorFilter = null
            edgeGlowPaint.maskFilter = null
            // The final pass uses iconPaint, which never carries filters, so the art stays sharp
            // above the glow.
            canvas.drawBitmap(bmp, null, rect, iconPaint)

            // Sparkles (Chaos bag only)
            if (useChaosBag) {
                // The spark arm ranges from about 2.4 dp to 4 dp; each of the four sparks then
                // scales this by its own factor.
                val spark = (1.6f + pulse * 2.4f) * density
                sparkPaint.alpha = (150 + pulse * 105).toInt().coerceIn(120, 255)
                sparkCorePaint.alpha = (180 + pulse * 75).toInt().coerceIn(150, 255)
                drawSpark(canvas, cx + baseR * 0.58f, cy - baseR * 0.52f, spark)
                drawSpark(canvas, cx - baseR * 0.55f, cy - baseR * 0.22f, spark * 0.85f)
                drawSpark(canvas, cx + baseR * 0.42f, cy + baseR * 0.48f, spark * 0.75f)
                drawSpark(canvas, cx - baseR * 0.28f, cy + baseR * 0.55f, spark * 0.55f)
            }
        }

        // Each spark is a plus sign made of two bars, 16 percent of the arm thick, with a white
        // core dot whose radius is 28 percent of the arm.
        private fun drawSpark(canvas: Canvas, x: Float, y: Float, arm: Float) {
            val thick = arm * 0.16f
            canvas.drawRect(x - arm, y - thick, x + arm, y + thick, sparkPaint)
            canvas.drawRect(x - thick, y - arm, x + thick, y + arm, sparkPaint)
            canvas.drawCircle(x, y, arm * 0.28f, sparkCorePaint)
        }
    }

    /**
     * The value swings 0.35 to 1 and back, each leg taking 1.5 s, indefinitely; each update
     * redraws only artView, not the caption.
     */
    private val glowAnimator = ValueAnimator.ofFloat(0.35f, 1f).apply {
        duration = 1500L
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            glowPulse = it.animatedValue as Float
            artView.invalidate()
        }
    }

    private val label = TextView(context).apply {
        text = "Cash Shop"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 7f)
        setTextColor(0xFFFFFFFF.toInt())
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER_HORIZONTAL
        maxLines = 2
        setShadowLayer(2.5f * density, 0f, 1f * density, 0xCC000000.toInt())
        includeFontPadding = false
    }

    private var iconBmp: android.graphics.Bitmap? = null

    init {
        visibility = View.GONE
        isClickable = true
        isFocusable = true
        elevation = 28f * density
        setBackgroundColor(Color.TRANSPARENT)
        clipChildren = false
        clipToPadding = false

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
            clipToPadding = false
            addView(
                artView,
                LinearLayout.LayoutParams(hostPx, hostPx),
            )
            addView(
                label,
                LinearLayout.LayoutParams(hostPx, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // The negative margin pulls the caption 2 dp up into the art view's bottom
                    // padding.
                    topMargin = -(density * 2f).toInt()
                },
            )
        }
        addView(column, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // This badge is the art until loadBitmaps succeeds, and it stays if loading returns null.
        iconBmp = drawnFallback(pressed = false)
        artView.invalidate()

        setOnClickListener { onOpen() }
        // Returning false lets the event continue to the normal click handling, which fires
        // onOpen.
        setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { pressed = true; artView.invalidate() }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> { pressed = false; artView.invalidate() }
            }
            false
        }

        // Loading starts right away, even though the view is still hidden.
        reloadArt()
    }

    fun reloadArt() {
        // Cancellation is cooperative; the switch to the main dispatcher in loadBitmaps is a point
        // where a cancelled load stops before replacing the bitmap.
        loadJob?.cancel()
        loadJob = scope.launch(Dispatchers.IO) { loadBitmaps() }
    }

    fun setAllowed(on: Boolean) {
        allowed = on
        applyVisibility()
        // Loading is retried only when the button is being shown and no skin art has arrived yet.
        if (on && !usingSkinArt) reloadArt()
    }

    fun hideIcon() {
        allowed = false
        // Neither the bitmap nor a pending load is touched, so art loaded earlier stays ready for
        // the next setAllowed(true).
        stopGlow()
        visibility = View.GONE
    }

    private fun applyVisibility() {
        visibility = if (allowed) View.VISIBLE else View.GONE
        if (allowed) {
            // Moves this view to the top of its parent's drawing order so it is drawn above its
            // siblings.
            bringToFront()
            startGlow()
            artView.invalidate()
        } else {
            stopGlow()
        }
    }

    private fun startGlow() {
        // The isStarted check keeps repeated setAllowed(true) calls from restarting the pulse at
        // 0.35.
        if (!glowAnimator.isStarted) glowAnimator.start()
    }

    private fun stopGlow() {
        if (glowAnimator.isRunning) glowAnimator.cancel()
        // Resets to the resting value so frames drawn while stopped show a medium glow.
        glowPulse = 0.55f
    }

    override fun onDetachedFromWindow() {
        // Stopping here keeps the endless animator from invalidating a view that is no longer
        // attached.
        stopGlow()
        super.onDetachedFromWindow()
    }

    private suspend fun loadBitmaps() {
        val skin = if (useChaosBag) {
            loadAssetPng(CHAOS_ASSET)
        } else {
            loadUiBmp("basic_interface/nc_cashshop.bmp")
        }
        // The bitmap swap and invalidate run on the main thread; a null result leaves the current
        // bitmap and usingSkinArt unchanged.
        withContext(Dispatchers.Main) {
            if (skin != null) {
                usingSkinArt = true
                iconBmp = skin
                artView.invalidate()
            }
        }
    }

    private fun loadAssetPng(path: String): Bitmap? {
        return try {
            context.assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun loadUiBmp(rel: String): Bitmap? {
        val f = textures.resolveFile(rel) ?: return null
        // Files shorter than 64 bytes are rejected before decoding.
        if (f.length() < MIN_BMP_BYTES) return null
        return UiBmp.decode(f)
    }

    /** Plain rounded badge with a "Cash" caption, shown until skin art loads. */
    private fun drawnFallback(pressed: Boolean): Bitmap {
        val sz = iconPx
        // The bitmap is iconPx square and is drawn scaled into the same-sized rect in onDraw.
        val bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = if (pressed) 0xFF2A4058.toInt() else 0xFF1A2838.toInt()
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
            color = 0xFFE6C35A.toInt()
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE6C35A.toInt()
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            textSize = 10f * density
        }
        // Insetting by 1 dp keeps the 2 dp stroke, which is centred on the path, from being
        // clipped at the bitmap edge.
        val m = 1f * density
        c.drawRoundRect(m, m, sz - m, sz - m, 6f * density, 6f * density, bgPaint)
        c.drawRoundRect(m, m, sz - m, sz - m, 6f * density, 6f * density, strokePaint)
        // A baseline at 58 percent of the height places the 10 dp text near the vertical centre.
        c.drawText("Cash", sz * 0.5f, sz * 0.58f, textPaint)
        return bmp
    }

    /**
     * sizeDp repeats the instance's tenant check, so outside layout can reserve 66 dp for the
     * chaos tenant and 68 dp otherwise before any instance exists.
     */
    companion object {
        const val DEFAULT_SIZE_DP = 48f
        const val CHAOS_SIZE_DP = 46f
        const val GAP_DP = 4f
        private const val PAD_DP = 10f
        private const val MIN_BMP_BYTES = 64L
        private const val CHAOS_ASSET = "ui/zeny_bag.png"

        /** Host size in dp: art plus padding on both sides. */
        fun sizeDp(): Float =
            if (Config.TENANT_SLUG.equals("chaos", ignoreCase = true)) CHAOS_SIZE_DP + PAD_DP * 2 else DEFAULT_SIZE_DP + PAD_DP * 2

        /** Padding around the art, in dp. */
        fun contentInsetDp(): Float = PAD_DP
    }
}
