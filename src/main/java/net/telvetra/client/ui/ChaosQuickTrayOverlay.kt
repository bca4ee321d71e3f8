/*
 * Builds a bottom-right overlay made of a toggle column (box icon and label) and a row of up to
 * three action columns that slides in from the right of that toggle. The whole overlay is visible
 * only while the host has allowed it through setAllowed and at least one endpoint is switched on
 * through setEndpoints; both start off, so it begins hidden. The open or closed state lives in
 * expanded and is changed only by the expand and collapse methods. Those methods share one
 * slideAnim, and each cancels the running animator before starting its own. Tapping an action
 * closes the row before the host callback runs.
 */
package net.telvetra.client.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import net.telvetra.client.Config

/**
 * Quick-access tray overlay for the "chaos" tenant.
 *
 * Idle state: shows only a button box ("Show Button"). Tapping the box
 * expands the slide-out row of endpoints; tapping the (now "Hide Button") label collapses.
 *
 * Endpoints (each independently toggleable via [setEndpoints]):
 * - [ASSET_COMPENDIUM] → compendium ("Compendium")
 * - [ASSET_MARKET]     → player market ("Market")
 * - [ASSET_CASH]       → cash shop ("Cash Shop")
 *
 * Use [isChaosTenant] to decide whether to show this overlay at all.
 */
class ChaosQuickTrayOverlay(
    context: Context,
    private val onCompendium: () -> Unit,
    private val onPlayerMarket: () -> Unit,
    private val onCashShop: () -> Unit,
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    /**
     * With density 2.0, ICON_DP 44 gives 88 px and COL_DP 56 gives 112 px; coerceAtLeast(1) keeps
     * both sizes from reaching zero.
     */
    private val iconPx = (ICON_DP * density).toInt().coerceAtLeast(1)
    private val colW = (COL_DP * density).toInt().coerceAtLeast(1)

    private val compendiumIcon = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }
    private val marketIcon = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }
    private val cashIcon = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }

    private val boxIcon: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }

    /**
     * This one label is rewritten between "Show Button" and "Hide Button" by every expand and
     * collapse path.
     */
    private val boxLabel = makeLabel("Show Button")

    private val slideRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.BOTTOM
        clipChildren = false
        clipToPadding = false
    }

    /**
     * The toggle column is built here, but its click and press handlers are attached in init.
     */
    private val toggleCol = makeCol(boxIcon, boxLabel)

    /**
     * Each bitmap stays null if its asset could not be opened or decoded, and applyBoxArt then
     * leaves the current image in place.
     */
    private var boxCloseBmp: Bitmap? = null
    private var boxOpenBmp: Bitmap? = null

    private var expanded = false
    /**
     * Holds the single running slide animator, so a new transition can cancel it; collapseInstant
     * resets it to null.
     */
    private var slideAnim: ValueAnimator? = null
    /**
     * This flag starts false, so the tray stays hidden until the host calls setAllowed(true).
     */
    private var allowed = false

    private var showCompendium = false
    private var showMarket = false
    private var showCash = false

    companion object {
        const val ICON_DP = 44f
        const val COL_DP = 56f
        const val GAP_DP = 4f

        /**
         * Duration in milliseconds for both the expand and the collapse slide.
         */
        private const val SLIDE_MS = 220L

        private const val ASSET_BOX_CLOSE = "ui/box_close.png"
        private const val ASSET_BOX_OPEN = "ui/box_open.png"
        /** Per-action icon PNGs. */
        private const val ASSET_COMPENDIUM = "ui/search_book.png"
        private const val ASSET_MARKET = "ui/shop_cart.png"
        private const val ASSET_CASH = "ui/zeny_bag.png"

        /** True when [Config.TENANT_SLUG] is "chaos" (case-insensitive). */
        fun isChaosTenant(): Boolean =
            Config.TENANT_SLUG.equals("chaos", ignoreCase = true)
    }

    init {
        visibility = View.GONE
        // The root is left unclickable, so touches on its empty area are not claimed by the
        // overlay; only the columns react.
        isClickable = false
        clipChildren = false
        clipToPadding = false
        // An 8 dp elevation, which is 16 px at density 2.0, lifts the overlay above sibling views.
        elevation = density * 8f
        setBackgroundColor(0x00000000)

        val colComp = makeCol(compendiumIcon, makeLabel("Compendium")).apply {
            setOnClickListener { openAction(onCompendium) }
            pressScale(this)
        }
        val colMarket = makeCol(marketIcon, makeLabel("Market")).apply {
            setOnClickListener { openAction(onPlayerMarket) }
            pressScale(this)
        }
        val colCash = makeCol(cashIcon, makeLabel("Cash Shop")).apply {
            setOnClickListener { openAction(onCashShop) }
            pressScale(this)
        }

        // The order of these three calls fixes the child indices 0, 1 and 2 that setEndpoints uses
        // to show or hide each column.
        slideRow.addView(colComp, LinearLayout.LayoutParams(colW, ViewGroup.LayoutParams.WRAP_CONTENT))
        slideRow.addView(colMarket, LinearLayout.LayoutParams(colW, ViewGroup.LayoutParams.WRAP_CONTENT))
        slideRow.addView(colCash, LinearLayout.LayoutParams(colW, ViewGroup.LayoutParams.WRAP_CONTENT))

        val rootRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.BOTTOM
            clipChildren = false
            clipToPadding = false
        }
        rootRow.addView(slideRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // The toggle column is added after slideRow, so with END gravity it sits at the right and
        // the action row lies to its left.
        rootRow.addView(toggleCol, LinearLayout.LayoutParams(colW, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(
            rootRow,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )

        toggleCol.setOnClickListener { toggle() }
        pressScale(toggleCol)

        // Art is loaded before collapseInstant, so the reset that follows can already pick the
        // closed box bitmap.
        loadArt()
        collapseInstant()
    }

    /**
     * Pick which overlay endpoints light up. Hides the tray columns of disabled endpoints; the
     * whole tray stays hidden while all three are off.
     */
    fun setEndpoints(compendium: Boolean, playerMarket: Boolean, cashShop: Boolean) {
        showCompendium = compendium
        showMarket = playerMarket
        showCash = cashShop
        // getChildAt returns null for a missing index, so the safe call skips any column that is
        // absent.
        slideRow.getChildAt(0)?.visibility = if (showCompendium) View.VISIBLE else View.GONE
        slideRow.getChildAt(1)?.visibility = if (showMarket) View.VISIBLE else View.GONE
        slideRow.getChildAt(2)?.visibility = if (showCash) View.VISIBLE else View.GONE
        // If the last enabled endpoint is turned off while the row is open, the row is closed at
        // once, so it is not left showing with no actions.
        if (!hasAnyAction() && expanded) collapseInstant()
        applyVisibility()
    }

    /** Show/hide the entire tray from the host. */
    fun setAllowed(on: Boolean) {
        allowed = on
        // Collapsing on disallow makes a later setAllowed(true) start from the closed state.
        if (!on) collapseInstant()
        applyVisibility()
    }

    /** Disallow and hide the tray until [setAllowed] is called again. */
    fun hideTray() {
        allowed = false
        collapseInstant()
        // Setting GONE directly gives the same result as applyVisibility here, because allowed is
        // now false.
        visibility = View.GONE
    }

    private fun hasAnyAction(): Boolean =
        showCompendium || showMarket || showCash

    private fun applyVisibility() {
        visibility = if (allowed && hasAnyAction()) View.VISIBLE else View.GONE
    }

    private fun toggle() {
        // With every endpoint off, the tap is ignored and nothing opens.
        if (!hasAnyAction()) return
        if (expanded) collapseAnimated() else expandAnimated()
    }

    private fun openAction(action: () -> Unit) {
        // A tap that lands while a collapse animation is still running finds expanded already
        // false, so the row snaps closed at once instead.
        if (expanded) collapseAnimated() else collapseInstant()
        action()
    }

    private fun expandAnimated() {
        // Cancelling a running collapse animator also fires its end listener, so collapseInstant
        // runs first; the lines below then set the open state over it.
        slideAnim?.cancel()
        expanded = true
        boxLabel.text = "Hide Button"
        applyBoxArt()
        slideRow.visibility = View.VISIBLE
        // Alpha is set to 0 before the first frame, so the row does not flash at its final
        // position.
        slideRow.alpha = 0f
        // The row was GONE and has no layout width yet, so it is measured unconstrained to get its
        // natural width; GONE columns are skipped in that measure.
        slideRow.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // For example, with two columns at 112 px the width is 224, and the row starts 224 px to
        // the right and moves left to 0.
        val finalWidth = slideRow.measuredWidth.coerceAtLeast(1).toFloat()
        slideRow.translationX = finalWidth
        slideAnim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = SLIDE_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener { a ->
                val t = a.animatedValue as Float
                slideRow.translationX = t * finalWidth
                slideRow.alpha = 1f - t
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The end listener also runs on cancel, so the row is pinned at its resting
                    // position and full opacity either way.
                    slideRow.translationX = 0f
                    slideRow.alpha = 1f
                }
            })
            start()
        }
    }

    private fun collapseAnimated() {
        slideAnim?.cancel()
        expanded = false
        boxLabel.text = "Show Button"
        applyBoxArt()
        // The larger of the laid-out width and the measured width is used, so a row that was never
        // laid out still slides by its measured size.
        val shiftW = slideRow.width.coerceAtLeast(slideRow.measuredWidth).coerceAtLeast(1).toFloat()
        slideAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = SLIDE_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener { a ->
                val t = a.animatedValue as Float
                slideRow.translationX = t * shiftW
                slideRow.alpha = 1f - t
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // This runs both at the natural end and on cancel, hiding the row and
                    // restoring its translation and alpha.
                    collapseInstant()
                }
            })
            start()
        }
    }

    private fun collapseInstant() {
        slideAnim?.cancel()
        slideAnim = null
        expanded = false
        boxLabel.text = "Show Button"
        applyBoxArt()
        // The row is reset to zero offset and full opacity while hidden, so the next expand starts
        // from known values.
        slideRow.visibility = View.GONE
        slideRow.translationX = 0f
        slideRow.alpha = 1f
    }

    private fun loadArt() {
        boxCloseBmp = loadAsset(ASSET_BOX_CLOSE)
        boxOpenBmp  = loadAsset(ASSET_BOX_OPEN)
        compendiumIcon.setImageBitmap(loadAsset(ASSET_COMPENDIUM))
        marketIcon.setImageBitmap(loadAsset(ASSET_MARKET))
        cashIcon.setImageBitmap(loadAsset(ASSET_CASH))
        applyBoxArt()
    }

    private fun applyBoxArt() {
        val bmp = if (expanded) boxOpenBmp else boxCloseBmp
        // If the chosen bitmap is missing, the box keeps its previous image.
        if (bmp != null) boxIcon.setImageBitmap(bmp)
    }

    private fun loadAsset(path: String): Bitmap? = try {
        // Any exception from opening or decoding the asset yields null instead of propagating, and
        // decodeStream can itself return null.
        context.assets.open(path).use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) { null }

    private fun makeCol(icon: ImageView, label: TextView): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            clipChildren = false
            clipToPadding = false
            val iconLp = LinearLayout.LayoutParams(iconPx, iconPx).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            addView(icon, iconLp)
            val labelLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = (-2f * density).toInt() }
            addView(label, labelLp)
        }

    private fun makeLabel(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 7f)
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER_HORIZONTAL
        maxLines = 2
        // A dark shadow behind the white bold text keeps the labels readable over any background.
        setShadowLayer(2.5f * density, 0f, 1f * density, 0xCC000000.toInt())
        includeFontPadding = false
    }

    private fun pressScale(target: View) {
        target.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).start()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                }
            }
            // Returning false lets the view go on handling the event, so its click listener still
            // fires after the press-scale animation.
            false
        }
    }
}
