/*
 * Shows an item detail card as an overlay above the rest of the UI, either for an inventory slot
 * from the bound store (showItem) or for a bare item id (showItemId, also reached by tapping an
 * item link in the description). Both paths build the text and funnel into applyContent.
 * applyContent fills the title, the description and the card row, loads art on the IO dispatcher
 * and applies it on Main, raises the overlay, and posts resizeToContent. resizeToContent measures
 * the text and syncs the attached scroll bar. Touches outside the panel fall through, and the
 * title drags the panel; the capturingDrag flag is shared by the drag listener and
 * dispatchTouchEvent.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.net.InventoryStore
import net.telvetra.client.sprite.ItemInfoRepository

/**
 * Item information card: collection art at (10,11) 75×100, item name at (86,3), a scrollable
 * description beside the art, a close button in the top-right corner and an optional row of card slots.
 */
class ItemInfoOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    private val scope: CoroutineScope,
) : FrameLayout(context) {

    /**
     * Every size below goes through px, so layout geometry is written in the same units as the
     * companion constants.
     */
    private val scale = Ep5UiScale.forHud(context)

    private fun px(classic: Int) = scale.px(classic)

    /**
     * Fills the whole overlay behind the panel, but with a transparent background and no click or
     * focus handling, so it never blocks touches by itself.
     */
    private val dim = View(context).apply {
        setBackgroundColor(0)
        isClickable = false
        isFocusable = false
    }

    /**
     * Stretched to the full panel width and background height; its bitmap arrives later from the
     * IO load in init.
     */
    internal val windowBg = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        layoutParams = FrameLayout.LayoutParams(px(PANEL_W), px(BG_H)).apply {
            gravity = Gravity.TOP or Gravity.START
        }
    }

    /**
     * FIT_CENTER keeps the aspect ratio, so the small item icon used as a fallback is centred in
     * the 75×100 box rather than stretched.
     */
    internal val collection = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = FrameLayout.LayoutParams(px(COL_W), px(COL_H)).apply {
            leftMargin = px(10)
            topMargin = px(11)
        }
    }

    private val title = TextView(context).apply {
        setTextColor(Color.BLACK)
        // The text size is px(11) but never below 9 pixels; if px(11) came out as 7, the size
        // would be 9.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).coerceAtLeast(9).toFloat())
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // Leave room for the close button's touch target on the right.
        val closeHit = maxOf(px(CLOSE_HIT), dp(48))
        setShadowLayer(1f, 1f, 1f, Color.WHITE)
        setPadding(px(4), px(6), 0, 0)
        // Width is the panel width minus the 86 left margin minus the reserved hit width, floored
        // at px(100); with px as identity at density 1 that is 280 − 86 − max(36, 48) = 146.
        layoutParams = FrameLayout.LayoutParams(
            (px(PANEL_W) - px(86) - closeHit)
                .coerceAtLeast(px(100)),
            px(TITLE_H),
        ).apply {
            leftMargin = px(86)
            topMargin = px(3)
        }
    }

    private val desc = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).coerceAtLeast(9).toFloat())
        includeFontPadding = false
        // Adds enough spacing that each line takes about px(18), the same row height used for the
        // scroll step and for syncScrollBar; with px as identity that is 18 − 11 = 7 extra pixels.
        val lineExtra = (px(18) - px(11)).coerceAtLeast(0).toFloat()
        setLineSpacing(lineExtra, 1f)
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }

    private val descScroll = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isFillViewport = false
        // Fixed inner width with wrap-content height, so long text grows taller than the viewport
        // and becomes scrollable.
        addView(desc, FrameLayout.LayoutParams(px(DESC_INNER_W), ViewGroup.LayoutParams.WRAP_CONTENT))
        // On down and move it stops ancestors from stealing the vertical gesture; returning false
        // lets the ScrollView still handle the event itself.
        setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN ||
                event.actionMasked == MotionEvent.ACTION_MOVE
            ) {
                v.parent?.requestDisallowInterceptTouchEvent(true)
            }
            false
        }
    }

    private val descScrollBar = Ep5OverlayChrome.AttachedScrollBar(context, scale).apply {
        setAlwaysVisible(false)
    }

    /**
     * Holds the scroll view at the inner width on the left and the bar pinned to the right edge of
     * a 170-wide box, placed at (100, 35) just right of the art, which ends at x 85.
     */
    private val description = FrameLayout(context).apply {
        addView(
            descScroll,
            FrameLayout.LayoutParams(px(DESC_INNER_W), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.TOP or Gravity.START
            },
        )
        addView(
            descScrollBar,
            FrameLayout.LayoutParams(px(SCROLL_W), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.END or Gravity.TOP
            },
        )
        layoutParams = FrameLayout.LayoutParams(px(DESC_W), px(DESC_H_MIN)).apply {
            leftMargin = px(100)
            topMargin = px(DESC_TOP)
        }
    }

    /**
     * Both stay null until the IO load in init completes, and the close button's touch listener
     * skips the art swap while they are null.
     */
    internal var closeOnBmp: Bitmap? = null
    internal var closeOffBmp: Bitmap? = null

    internal val closeArt = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * The touch area is the larger of px(CLOSE_HIT) and 48dp square, while the drawn icon is only
     * CLOSE_S wide, tucked into the top-right corner of that area.
     */
    private val closeBtn = FrameLayout(context).apply {
        isClickable = true
        isFocusable = true
        contentDescription = "Close"
        setOnClickListener { dismiss() }
        val hit = maxOf(px(CLOSE_HIT), dp(48))
        val icon = px(CLOSE_S)
        layoutParams = FrameLayout.LayoutParams(hit, hit).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = px(1)
            marginEnd = px(1)
        }
        addView(
            closeArt,
            FrameLayout.LayoutParams(icon, icon).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = px(2)
                marginEnd = px(2)
            },
        )
    }

    /**
     * Hidden until bindCards finds at least one slot to show.
     */
    private val cardsRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = px(6)
        val vpad = px(4)
        setPadding(pad, vpad, pad, vpad)
        visibility = View.GONE
    }

    /**
     * A fixed PANEL_W×BG_H white box whose children stack in add order, so the close button is
     * added last and drawn on top; clipping is off so children may extend past its bounds.
     */
    private val container = FrameLayout(context).apply {
        setBackgroundColor(Color.WHITE)
        clipChildren = false
        clipToPadding = false
        layoutParams = LinearLayout.LayoutParams(px(PANEL_W), px(BG_H))
        addView(windowBg)
        addView(collection)
        addView(title)
        addView(description)
        addView(closeBtn)
    }

    /**
     * The cards row sits 3 units below the container; being clickable, the panel consumes taps on
     * empty areas instead of letting them reach views underneath.
     */
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
        clipChildren = false
        clipToPadding = false
        addView(container)
        addView(
            cardsRow,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = px(3)
            },
        )
    }

    /**
     * -1 means no inventory slot is shown; showItem sets it, while showItemId and dismiss reset
     * it.
     */
    private var index = -1
    private var store: InventoryStore? = null
    private var capturingDrag = false
    private var artJob: Job? = null

    /**
     * The overlay starts hidden and non-clickable itself; only the centred panel is interactive.
     */
    init {
        visibility = View.GONE
        isClickable = false
        isFocusable = false
        addView(dim, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(panel, LayoutParams(px(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        // The title acts as the drag handle and moves the whole panel.
        enableDrag(title, panel)
        descScrollBar.attach(descScroll, textures, scope)
        // The scroll step matches the px(18) line height, so one step moves one line.
        descScrollBar.setStepPx(px(18))

        // Shows the pressed bitmap on down and restores it on up or cancel; returning false leaves
        // the click listener free to run dismiss.
        closeBtn.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    closeOnBmp?.let { closeArt.setImageBitmap(it) }
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> closeOffBmp?.let { closeArt.setImageBitmap(it) }
            }
            false
        }

        // Bitmap decoding runs off the main thread, and all view and field updates happen on Main.
        scope.launch(Dispatchers.IO) {
            val bgBmp = textures.load("basic_interface/collection_bg.bmp")
            val offBmp = textures.load("basic_interface/sys_close_off.bmp")
            val onBmp = textures.load("basic_interface/sys_close_on.bmp")
            withContext(Dispatchers.Main) {
                bgBmp?.let { windowBg.setImageBitmap(it) }
                closeOffBmp = offBmp
                closeOnBmp = onBmp
                offBmp?.let { closeArt.setImageBitmap(it) }
            }
        }
    }

    /**
     * A hidden overlay consumes nothing.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (visibility != View.VISIBLE) return false
        // Touches outside the panel fall through to the views below, unless a drag is in progress.
        if (!capturingDrag && !touchHitsPanel(ev)) return false
        // The end of a gesture clears the flag, so the next touch outside the panel passes through
        // again.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            capturingDrag = false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Compares raw screen coordinates with the panel's on-screen rectangle, which already includes
     * any drag translation; the right and bottom edges are exclusive.
     */
    private fun touchHitsPanel(ev: MotionEvent): Boolean {
        val loc = IntArray(2)
        panel.getLocationOnScreen(loc)
        val x = ev.rawX
        val y = ev.rawY
        return x >= loc[0] && x < loc[0] + panel.width &&
            y >= loc[1] && y < loc[1] + panel.height
    }

    /**
     * Layout sizes in the units px converts.
     */
    companion object {
        private const val PANEL_W = 280
        private const val CHROME_V = 45
        private const val PANEL_H_MIN = 120
        private const val PANEL_H_MAX = 448
        private const val COL_W = 75
        private const val COL_H = 100
        private const val TITLE_H = 20
        private const val DESC_TOP = 35
        private const val DESC_W = 170
        private const val DESC_INNER_W = 150
        private const val SCROLL_W = 13
        private const val BG_H = 120
        private const val DESC_H_MIN = 75
        private const val CLOSE_HIT = 36
        private const val CLOSE_S = 11

        /** Elevation that lifts the overlay above modal windows. */
        private const val ABOVE_MODAL_ELEVATION_DP = 48f
    }

    /**
     * A null store is allowed; showItem then records the index but shows nothing.
     */
    fun bind(store: InventoryStore?) {
        this.store = store
    }

    /**
     * If there is no store or the slot is empty, it returns without touching the views, although
     * the index is already updated. Unidentified items get no card slots, the unidentified
     * description and a placeholder fallback name, while the title still uses itemName(item).
     */
    fun showItem(index: Int) {
        this.index = index
        val store = store ?: return
        val item = store.get(index) ?: return
        val info = itemInfo.info(item.itemId)
        val slotCount = if (item.identified) info.slotCount.coerceIn(0, 4) else 0
        val descriptionLines = if (item.identified) info.description else info.unidentDescription
        val fallbackName = if (item.identified) itemInfo.itemName(item) else "Unidentified item"
        applyContent(
            name = itemInfo.itemName(item),
            damaged = item.damaged,
            descriptionLines = descriptionLines,
            fallbackName = fallbackName,
            slotCount = slotCount,
            cards = item.cards,
            itemId = item.itemId,
            identified = item.identified,
        )
    }

    /**
     * Non-positive ids are ignored. Card slots appear only if some card id is positive, so the
     * default all-zero array gives no row. The index becomes -1 because the content no longer
     * belongs to an inventory slot.
     */
    fun showItemId(itemId: Int, refine: Int = 0, cards: IntArray = IntArray(4)) {
        if (itemId <= 0) return
        index = -1
        val info = itemInfo.info(itemId)
        val slotCount = if (cards.any { it > 0 }) {
            info.slotCount.coerceIn(0, 4)
        } else {
            0
        }
        applyContent(
            name = itemInfo.itemName(itemId, identified = true, refine = refine, cards = cards),
            damaged = false,
            descriptionLines = info.description,
            fallbackName = itemInfo.itemName(
                itemId,
                identified = true,
                refine = refine,
                cards = cards,
            ),
            slotCount = slotCount,
            cards = cards,
            itemId = itemId,
            identified = true,
        )
    }

    private fun applyContent(
        name: String,
        damaged: Boolean,
        descriptionLines: List<String>,
        fallbackName: String,
        slotCount: Int,
        cards: IntArray,
        itemId: Int,
        identified: Boolean,
    ) {
        title.text = name
        // Damaged items get a red shadow under the title instead of white.
        title.setShadowLayer(1f, 1f, 1f, if (damaged) Color.RED else Color.WHITE)

        // An empty description list falls back to the fallback name as a single line. In the link
        // callback, only references that carry an itemId replace the card's content in place.
        val raw = descriptionLines.ifEmpty { listOf(fallbackName) }.joinToString("\n")
        desc.text = RoMsgFormat.toSpanned(raw) { ref ->
            ref.itemId?.let { showItemId(it, ref.refine, ref.cards) }
        }

        bindCards(slotCount, cards)

        // Art loads asynchronously; if both the collection art and the icon are missing, the
        // previous image stays. An earlier item's load still running is cancelled, so it can't
        // land under this title.
        artJob?.cancel()
        artJob = scope.launch(Dispatchers.IO) {
            val collectionName = itemInfo.resourceName(itemId, identified)
            val artPath = "collection/$collectionName.bmp"
            // Fall back to the small item icon when there is no collection art.
            val bmp = textures.load(artPath) ?: textures.loadItemIcon(collectionName)
            withContext(Dispatchers.Main) {
                bmp?.let { collection.setImageBitmap(it) }
            }
        }

        // Elevation and bringToFront lift the overlay over its siblings; re-fronting the close
        // button keeps it above the art and text. Resizing is posted so it runs after the new text
        // has been attached.
        visibility = View.VISIBLE
        elevation = resources.displayMetrics.density * ABOVE_MODAL_ELEVATION_DP
        bringToFront()
        container.bringChildToFront(closeBtn)
        post { resizeToContent() }
    }

    /**
     * Removes the previous labels on every call. When cards is shorter than slotCount, getOrNull
     * yields 0 and that slot shows a dash. Labels share the width equally by weight, with a margin
     * after every label except the last.
     */
    private fun bindCards(slotCount: Int, cards: IntArray) {
        cardsRow.removeAllViews()
        if (slotCount <= 0) {
            cardsRow.visibility = View.GONE
            return
        }
        cardsRow.visibility = View.VISIBLE
        cardsRow.setBackgroundColor(Color.WHITE)
        for (i in 0 until slotCount) {
            val cardId = cards.getOrNull(i) ?: 0
            val label = TextView(context).apply {
                text = if (cardId > 0) itemInfo.displayName(cardId, identified = true) else "\u2014"
                setTextColor(if (cardId > 0) Color.rgb(0x22, 0x44, 0xAA) else Color.rgb(0xAA, 0xAA, 0xAA))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, px(10).toFloat())
                setPadding(px(4), px(2), px(4), px(2))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            cardsRow.addView(
                label,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (i < slotCount - 1) marginEnd = px(4)
                },
            )
        }
    }

    /**
     * Measures desc at its exact inner width with unlimited height to get the full text height.
     * The container and description box are then reset to their fixed sizes, BG_H and DESC_H_MIN,
     * so any text beyond them scrolls rather than growing the panel.
     */
    internal fun resizeToContent() {
        desc.measure(
            MeasureSpec.makeMeasureSpec(px(DESC_INNER_W), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val contentH = desc.measuredHeight
        val panelH = px(BG_H)
        val descH = px(DESC_H_MIN)
        val lp = container.layoutParams as LinearLayout.LayoutParams
        lp.width = px(PANEL_W)
        lp.height = panelH
        container.layoutParams = lp
        description.layoutParams = (description.layoutParams as FrameLayout.LayoutParams).apply {
            width = px(DESC_W)
            height = descH
            leftMargin = px(100)
            topMargin = px(DESC_TOP)
        }
        container.requestLayout()
        // Sync once with the estimated size, then again after the scroll view has been laid out.
        description.post {
            syncScrollBar(contentH, descH)
            descScroll.post { syncScrollBar(desc.measuredHeight, descScroll.height) }
        }
    }

    /**
     * Converts pixel heights to rows of px(18), floored at 1 so the division is defined. Example:
     * contentH 100, viewport 75, row 18 gives maxScroll 25, totalGrids (100 + 17) / 18 = 6 and
     * pageGrids 75 / 18 = 4. Content that fits reports 1 and 1.
     */
    private fun syncScrollBar(contentH: Int, viewportH: Int) {
        val rowPx = px(18).coerceAtLeast(1)
        val vh = viewportH.coerceAtLeast(1)
        val maxScroll = (contentH - vh).coerceAtLeast(0)
        if (maxScroll > 0) {
            val totalGrids = ((contentH + rowPx - 1) / rowPx).coerceAtLeast(2)
            val pageGrids = (vh / rowPx).coerceAtLeast(1)
            descScrollBar.updateGridMetrics(totalGrids, pageGrids, rowPx)
        } else {
            descScrollBar.updateGridMetrics(1, 1, rowPx)
        }
        descScrollBar.sync()
    }

    /**
     * Hides the overlay, drops its elevation and clears the index; the views keep their old
     * content until the next show.
     */
    fun dismiss() {
        visibility = View.GONE
        elevation = 0f
        index = -1
    }

    /**
     * Truncates toward zero; at density 2.75, 48 becomes 132.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * The drag state lives in the closure, one copy per handle. The target's translation is set
     * relative to its value at touch down, using raw coordinates so the moving view does not shift
     * the reference; a down at rawX 200 with translationX 10, then a move to 230, gives 40. Every
     * ancestor is asked not to intercept.
     */
    private fun enableDrag(handle: View, target: View) {
        var startX = 0f
        var startY = 0f
        var originX = 0f
        var originY = 0f
        var dragging = false
        handle.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    originX = target.translationX
                    originY = target.translationY
                    dragging = true
                    capturingDrag = true
                    var p: ViewParent? = v.parent
                    while (p != null) { p.requestDisallowInterceptTouchEvent(true); p = p.parent }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves that arrive without a preceding down are ignored.
                    if (!dragging) return@setOnTouchListener false
                    target.translationX = originX + (event.rawX - startX)
                    target.translationY = originY + (event.rawY - startY)
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // Returns whether a drag was active, so the up event is consumed only after a
                    // real drag.
                    val was = dragging
                    dragging = false
                    capturingDrag = false
                    was
                }
                else -> false
            }
        }
    }
}
