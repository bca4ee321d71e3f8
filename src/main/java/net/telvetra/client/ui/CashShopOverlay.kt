/*
 * Shows a modal cash-shop window over the game view: item lists arrive per tab and are merged,
 * filtered by a debounced search, paged twenty at a time and turned into cards whose Add buttons
 * fill a cart. The cart is then sent as one purchase through onBuy. Outgoing traffic goes only
 * through the constructor callbacks, and incoming results come back through handle. Every change
 * to the shared state (itemsByTab, cart, activeTab, page, searchQuery, the point balances) is
 * followed by the matching rebuild call, which throws away and recreates that part of the view
 * tree. Sizes all pass through css, and relayoutForOrientation needs the panel to be attached
 * first.
 */
package net.telvetra.client.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.net.CashShopPackets
import net.telvetra.client.net.CashShopUiEvent
import net.telvetra.client.sprite.ItemInfoRepository

/**
 * Cash Shop window: tabs, a paginated, searchable item list, a cart,
 * and a single "Purchase" action that hands the whole cart to [onBuy].
 */
class CashShopOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    private val scope: CoroutineScope,
    private val onRequestOpen: () -> Unit,
    private val onRequestList: () -> Unit,
    private val onBuy: (kafraCharge: Long, lines: List<CashShopPackets.BuyLine>) -> Unit,
    private val onClosePacket: () -> Unit,
    private val onError: (String) -> Unit,
    private val onInfo: (String) -> Unit = {},
    private val onShowItemId: (itemId: Int) -> Unit,
    private val onClosed: () -> Unit = {},
) : FrameLayout(context) {

    companion object {
        private const val COLOR_PANEL = 0xF0121820.toInt()
        private const val COLOR_BORDER = 0xFF3A4555.toInt()
        private const val COLOR_TITLE = 0xFFE6C35A.toInt()
        private const val COLOR_TEXT = 0xFFF0F2F5.toInt()
        private const val COLOR_MUTED = 0xFF8A94A3.toInt()
        private const val COLOR_CHIP = 0xFF2A3340.toInt()
        private const val COLOR_ACCENT = 0xFF3A6A9A.toInt()
        private const val COLOR_GREEN = 0xFF2E7A48.toInt()
        private const val COLOR_GOLD = 0xFFE6B84A.toInt()
        private const val COLOR_INPUT = 0xFF1E2630.toInt()
        private const val COLOR_CARD = 0xFF1A222C.toInt()
        private const val COLOR_CARD_BORDER = 0xFF2C3644.toInt()

        /**
         * Number of item cards per list page; pageCount and rebuildList both derive the page slice
         * from it.
         */
        private const val PAGE_SIZE = 20
        private const val PANEL_W_PORTRAIT = 340
        private const val PANEL_W_LANDSCAPE = 580
        private const val LIST_H_PORTRAIT = 248
        private const val LIST_H_LANDSCAPE = 220
        private const val CART_H = 100
        private const val CART_COL_W = 168
        /**
         * Delay between the last keystroke and the list refresh; each new keystroke cancels the
         * pending refresh and starts the wait again.
         */
        private const val SEARCH_DEBOUNCE_MS = 300L
    }

    // Cart identity includes tab and price as well as itemId, so the same item added from two
    // tabs, or at two prices, becomes two separate cart lines.
    data class CartKey(
        val itemId: Int,
        val tab: Int,
        val price: Long,
    )

    // One cart row; amount is capped at 99 by addToCart.
    data class CartLine(
        val key: CartKey,
        val amount: Int,
    )

    // Items per server tab id, kept in arrival order; TabList events append to the list, and the
    // first inserted key is the fallback active tab.
    private val itemsByTab = LinkedHashMap<Int, MutableList<CashShopPackets.Item>>()
    // Insertion order is kept, so cart rows and the BuyLine list in doPurchase follow the order in
    // which items were first added.
    private val cart = LinkedHashMap<CartKey, CartLine>()

    private var cashPoints: Long = 0
    private var kafraPoints: Long = 0
    private var activeTab: Int = 0
    private var page: Int = 0
    private var searchQuery: String = ""
    // Set once the list has been requested so reopening does not ask again; only resetSession
    // clears it.
    private var listRequested: Boolean = false
    // The pending debounced search, kept so the next keystroke can cancel it before it applies.
    private var searchJob: Job? = null
    /** Skips the search text watcher while the field is reset in code. */
    private var suppressSearch: Boolean = false

    // Every pixel size and text size in this class goes through this helper rather than using raw
    // numbers.
    private fun css(v: Int) = RoWindowChrome.css(context, v)

    // Closing goes through dismiss, so the close packet and onClosed fire only when the window was
    // actually visible.
    private val closeBtn = TextView(context).apply {
        text = "×"; setTextColor(COLOR_MUTED); setTextSize(TypedValue.COMPLEX_UNIT_PX, css(18).toFloat())
        gravity = Gravity.CENTER; setPadding(css(8), css(2), css(8), css(2))
        setOnClickListener { dismiss() }
    }

    private val title = TextView(context).apply {
        text = "Cash Shop"; setTextColor(COLOR_TITLE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(13).toFloat())
        typeface = Typeface.DEFAULT_BOLD
    }

    private val pointsLabel = TextView(context).apply {
        setTextColor(COLOR_GOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
        typeface = Typeface.DEFAULT_BOLD
    }

    private val tabHost = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private val tabScroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(tabHost)
    }

    private val searchInput = EditText(context).apply {
        hint = "Search"
        setTextColor(COLOR_TEXT)
        setHintTextColor(COLOR_MUTED)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
        inputType = InputType.TYPE_CLASS_TEXT
        setSingleLine(true)
        setPadding(css(6), css(4), css(6), css(4))
        background = rounded(COLOR_INPUT, css(4))
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
    }

    private val clearSearchBtn = TextView(context).apply {
        text = "×"
        setTextColor(COLOR_MUTED)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(14).toFloat())
        gravity = Gravity.CENTER
        setPadding(css(6), css(2), css(6), css(2))
        background = rounded(COLOR_CHIP, css(4))
        visibility = View.GONE
        // The field is cleared while suppressSearch is set, so the watcher skips it and no
        // debounced search is launched; a pending one is cancelled. The query, page and list are
        // reset here directly instead.
        setOnClickListener {
            searchJob?.cancel()
            suppressSearch = true
            searchInput.setText("")
            suppressSearch = false
            searchQuery = ""
            visibility = View.GONE
            page = 0
            rebuildList()
        }
    }

    private val listHost = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(6), css(2), css(6), css(2))
    }

    private val listScroll = ScrollView(context).apply {
        isFillViewport = true
        addView(listHost)
    }

    private val pageLabel = TextView(context).apply {
        text = "1 / 1"
        setTextColor(COLOR_MUTED)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(8).toFloat())
        gravity = Gravity.CENTER
        setPadding(css(8), 0, css(8), 0)
    }

    // Page moves clamp at both ends; rebuildList also re-clamps page and dims or disables the
    // chevrons to match.
    private val prevBtn = pagerChevron("‹") {
        if (page > 0) {
            page--
            rebuildList()
        }
    }

    // With 41 matching items pageCount is 3, so this advances only while page is 0 or 1.
    private val nextBtn = pagerChevron("›") {
        if (page + 1 < pageCount()) {
            page++
            rebuildList()
        }
    }

    private val pagerRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(css(4), css(2), css(4), css(2))
        addView(prevBtn, LinearLayout.LayoutParams(css(22), css(22)))
        addView(pageLabel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(nextBtn, LinearLayout.LayoutParams(css(22), css(22)))
    }

    private val cartTitle = TextView(context).apply {
        text = "Cart"
        setTextColor(COLOR_TITLE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
        typeface = Typeface.DEFAULT_BOLD
        setPadding(css(8), css(6), css(8), css(2))
    }

    private val cartHost = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(6), 0, css(6), css(2))
    }

    private val cartScroll = ScrollView(context).apply {
        addView(cartHost)
    }

    private val cartStatus = TextView(context).apply {
        setTextColor(COLOR_MUTED)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
        setPadding(css(8), css(2), css(8), css(2))
    }

    // doPurchase checks the cart and balance first, so an empty or unaffordable cart only reports
    // an error through onError.
    private val purchaseBtn = TextView(context).apply {
        text = "Purchase"
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
        gravity = Gravity.CENTER
        setPadding(css(12), css(6), css(12), css(6))
        background = rounded(COLOR_GREEN, css(4))
        setOnClickListener { doPurchase() }
    }

    private val clearCartBtn = TextView(context).apply {
        text = "Clear"
        setTextColor(COLOR_MUTED)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
        gravity = Gravity.CENTER
        setPadding(css(10), css(6), css(10), css(6))
        background = rounded(COLOR_CHIP, css(4))
        // Empties the cart without contacting the server; only the cart rows and total are
        // rebuilt.
        setOnClickListener {
            cart.clear()
            rebuildCart()
        }
    }

    private val headerRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(css(8), css(8), css(4), css(4))
        addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(closeBtn)
    }

    private val pointsRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(css(8), 0, css(8), css(4))
        addView(pointsLabel)
    }

    private val searchRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(css(6), css(2), css(6), css(4))
        addView(searchInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(
            clearSearchBtn,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = css(3)
            },
        )
    }

    private val cartActions = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(css(6), css(4), css(6), css(8))
        addView(
            clearCartBtn,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = css(4)
            },
        )
        addView(purchaseBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    private val listColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(listScroll)
        addView(pagerRow)
    }

    private val cartColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(cartTitle)
        addView(cartScroll)
        addView(cartStatus)
        addView(cartActions)
    }

    private val bodyRow = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(listColumn)
        addView(cartColumn)
    }

    // Clipping to the background outline keeps child views inside the rounded corners of the
    // panel.
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(COLOR_PANEL, css(10)).apply {
            setStroke(css(1), COLOR_BORDER)
        }
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        addView(headerRow)
        addView(pointsRow)
        addView(tabScroll)
        addView(searchRow)
        addView(bodyRow)
    }

    // Starts hidden; the clickable, focusable root consumes touches on the dimmed backdrop so they
    // are handled by the overlay itself.
    init {
        visibility = View.GONE
        isClickable = true
        isFocusable = true
        setBackgroundColor(0x66000000)
        // The panel must be attached with FrameLayout params before relayoutForOrientation runs,
        // because that method casts panel.layoutParams to this type.
        addView(
            panel,
            LayoutParams(css(PANEL_W_PORTRAIT), LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            },
        )

        // Debounced search: the clear button's visibility follows the text at once, but the query,
        // page reset and rebuild wait until typing has paused for SEARCH_DEBOUNCE_MS.
        searchInput.addTextChangedListener(
            object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: android.text.Editable?) {
                    if (suppressSearch) return
                    val text = s?.toString().orEmpty()
                    clearSearchBtn.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
                    // Cancelling the previous job means only the last keystroke in a burst
                    // applies; typing "ab" quickly rebuilds once with "ab", not with "a" and then
                    // "ab".
                    searchJob?.cancel()
                    searchJob =
                        scope.launch {
                            delay(SEARCH_DEBOUNCE_MS)
                            // The query is trimmed, so leading or trailing spaces alone count as
                            // an empty query and show the whole tab.
                            searchQuery = text.trim()
                            page = 0
                            rebuildList()
                        }
                }
            },
        )

        // The initial build shows "Loading…" tabs, the waiting placeholder in the list and an
        // "Empty" cart until data arrives.
        relayoutForOrientation()
        refreshPoints()
        rebuildTabs()
        rebuildList()
        rebuildCart()
    }

    /** Resizes the panel and arranges list and cart side by side in landscape, stacked in portrait. */
    fun relayoutForOrientation() {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Reuses the existing FrameLayout params so the center gravity set in init stays in place
        // while only the width changes.
        val params = panel.layoutParams as LayoutParams
        params.width = css(if (landscape) PANEL_W_LANDSCAPE else PANEL_W_PORTRAIT)
        panel.layoutParams = params

        bodyRow.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // Children are removed and re-added because each orientation needs different layout params
        // on the columns.
        bodyRow.removeAllViews()
        if (landscape) {
            bodyRow.addView(
                listColumn,
                LinearLayout.LayoutParams(0, css(LIST_H_LANDSCAPE), 1f).apply {
                    marginEnd = css(4)
                },
            )
            bodyRow.addView(
                cartColumn,
                LinearLayout.LayoutParams(css(CART_COL_W), css(LIST_H_LANDSCAPE)),
            )
            // Height 0 with weight 1 lets each scroll area take whatever height its column leaves
            // after the pager, cart title, status and action rows.
            listScroll.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            cartScroll.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        } else {
            // In portrait the two columns stack with fixed heights, the list above the cart.
            bodyRow.addView(listColumn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, css(LIST_H_PORTRAIT)))
            bodyRow.addView(cartColumn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, css(CART_H)))
            listScroll.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            cartScroll.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
    }

    // Only forwards the request; the window appears later through showPending or an Open event.
    fun requestOpen() {
        onRequestOpen()
    }

    // Shows the window at once with the current data, then asks to open. The list request is sent
    // only when no list has been requested yet and no tab data is held.
    fun showPending() {
        visibility = View.VISIBLE
        elevation = css(36).toFloat()
        bringToFront()
        refreshPoints()
        rebuildTabs()
        rebuildList()
        rebuildCart()
        onRequestOpen()
        if (!listRequested && itemsByTab.isEmpty()) {
            listRequested = true
            onRequestList()
        }
    }

    // Called for an Open event: stores both balances from the packet before showing, then asks for
    // the list under the same once-only rule as showPending.
    fun showWithPoints(open: CashShopPackets.Open) {
        cashPoints = open.cashPoints
        kafraPoints = open.kafraPoints
        refreshPoints()
        visibility = View.VISIBLE
        elevation = css(36).toFloat()
        bringToFront()
        if (!listRequested && itemsByTab.isEmpty()) {
            listRequested = true
            onRequestList()
        }
        rebuildTabs()
        rebuildList()
        rebuildCart()
    }

    // The visibility guard makes repeated calls harmless: the close packet and onClosed fire once
    // per visible period.
    fun dismiss() {
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
            onClosePacket()
            onClosed()
        }
    }

    // Returns true when the overlay consumed the back press by closing itself, false when it was
    // already hidden.
    fun handleBack(): Boolean {
        if (visibility == View.VISIBLE) {
            dismiss()
            return true
        }
        return false
    }

    // Entry point for server results; each branch updates state and then rebuilds only the views
    // that state affects.
    fun handle(ev: CashShopUiEvent) {
        when (ev) {
            is CashShopUiEvent.Open -> showWithPoints(ev.data)
            is CashShopUiEvent.TabList -> {
                // Items for a tab can arrive in several events; an itemId already in that tab's
                // list is skipped, so repeated pages do not duplicate cards.
                val list = itemsByTab.getOrPut(ev.data.tab) { mutableListOf() }
                val seen = HashSet(list.map { it.itemId })
                for (item in ev.data.items) {
                    if (seen.add(item.itemId)) list.add(item)
                }
                // The check is true when the active tab has no list or an empty one. In that case
                // the first tab in arrival order becomes active; for example, if activeTab is 0
                // and the first event is for tab 3, activeTab becomes 3.
                if (itemsByTab[activeTab]?.isEmpty() != false) {
                    activeTab = itemsByTab.keys.firstOrNull() ?: activeTab
                }
                rebuildTabs()
                rebuildList()
            }
            is CashShopUiEvent.BuyResult -> {
                cashPoints = ev.data.cashPoints
                kafraPoints = ev.data.kafraPoints
                refreshPoints()
                // Result 0 is the only case treated as success: the cart is emptied and an info
                // message is shown. Any other code keeps the cart and reports the label as an
                // error. Balances are updated in both cases.
                if (ev.data.result == 0) {
                    cart.clear()
                    rebuildCart()
                    onInfo(CashShopPackets.buyResultLabel(0))
                } else {
                    onError(CashShopPackets.buyResultLabel(ev.data.result))
                }
            }
        }
    }

    // Drops all shop data and the cart, and allows a fresh list request. It closes the window
    // last, so the close callbacks fire only if it was open.
    fun resetSession() {
        itemsByTab.clear()
        cart.clear()
        listRequested = false
        page = 0
        searchQuery = ""
        // A pending debounced search is cancelled, and the field is cleared with suppressSearch
        // set, so the watcher does not start another.
        searchJob?.cancel()
        suppressSearch = true
        searchInput.setText("")
        suppressSearch = false
        clearSearchBtn.visibility = View.GONE
        if (visibility == View.VISIBLE) dismiss()
    }

    private fun refreshPoints() {
        pointsLabel.text = "Cash ${formatNum(cashPoints)}  ·  Kafra ${formatNum(kafraPoints)}"
    }

    // With an empty query the tab's list is returned unchanged. Otherwise items are kept whose
    // display name contains the query, ignoring case, or whose itemId equals it exactly.
    private fun filteredItems(): List<CashShopPackets.Item> {
        val base = itemsByTab[activeTab].orEmpty()
        val q = searchQuery
        if (q.isEmpty()) return base
        return base.filter { item ->
            val name = itemInfo.displayName(item.itemId, true)
            // The id comparison is exact, so a query of 501 matches item 501 but not 5010 unless
            // the name also contains it.
            name.contains(q, ignoreCase = true) || item.itemId.toString() == q
        }
    }

    // Always at least 1, so "1 / 1" shows for an empty result. Example: 41 items give (41 + 19) /
    // 20 = 3 pages, and 40 items give 2.
    private fun pageCount(): Int {
        val n = filteredItems().size
        if (n <= 0) return 1
        return ((n + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
    }

    private fun rebuildTabs() {
        tabHost.removeAllViews()
        // Tab chips are ordered by numeric id, unlike the arrival order used to choose the
        // fallback active tab.
        val tabs = itemsByTab.keys.sorted()
        if (tabs.isEmpty()) {
            tabHost.addView(
                TextView(context).apply {
                    text = "Loading…"
                    setTextColor(COLOR_MUTED)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
                    setPadding(css(8), css(4), css(8), css(4))
                },
            )
            return
        }
        for (t in tabs) {
            tabHost.addView(
                TextView(context).apply {
                    text = CashShopPackets.tabLabel(t)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
                    gravity = Gravity.CENTER
                    setPadding(css(10), css(5), css(10), css(5))
                    // The active tab is drawn bold and white on the accent chip; clicking the
                    // active tab again does nothing.
                    typeface = if (t == activeTab) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    setTextColor(if (t == activeTab) Color.WHITE else COLOR_MUTED)
                    background = rounded(if (t == activeTab) COLOR_ACCENT else COLOR_CHIP, css(4))
                    setOnClickListener {
                        if (activeTab != t) {
                            activeTab = t
                            page = 0
                            rebuildTabs()
                            rebuildList()
                        }
                    }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = css(4)
                },
            )
        }
    }

    // Rebuilds the visible page from the filtered list and keeps the pager label, alpha and
    // enabled state in step with it.
    private fun rebuildList() {
        listHost.removeAllViews()
        val all = filteredItems()
        val pages = pageCount()
        // Re-clamps page because the filter or tab may have shrunk. With 41 items and page 5, page
        // becomes 2, from is 40 and the slice holds the one item at index 40.
        page = page.coerceIn(0, pages - 1)
        val from = page * PAGE_SIZE
        val slice =
            if (from >= all.size) {
                emptyList()
            } else {
                all.subList(from, minOf(from + PAGE_SIZE, all.size))
            }

        if (slice.isEmpty()) {
            listHost.addView(
                TextView(context).apply {
                    // Placeholder wording tells apart "no tab data yet" from "data present but
                    // nothing matches or this tab is empty".
                    text = if (itemsByTab.isEmpty()) "Waiting for shop list…" else "No items"
                    setTextColor(COLOR_MUTED)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
                    setPadding(css(8), css(12), css(8), css(12))
                    gravity = Gravity.CENTER
                },
            )
        } else {
            for (item in slice) {
                listHost.addView(buildCard(item))
            }
        }

        pageLabel.text = "${page + 1} / $pages"
        prevBtn.alpha = if (page > 0) 1f else 0.28f
        nextBtn.alpha = if (page + 1 >= pages) 0.28f else 1f
        prevBtn.isEnabled = page > 0
        nextBtn.isEnabled = page + 1 < pages
        // The pager is hidden whenever the filtered list is empty.
        pagerRow.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
    }

    // Builds one item card. A long press reports the itemId through onShowItemId, and Add puts one
    // unit in the cart.
    private fun buildCard(item: CashShopPackets.Item): View {
        val name = itemInfo.displayName(item.itemId, true)
        val card =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(css(8), css(7), css(8), css(7))
                background = rounded(COLOR_CARD, css(6)).apply {
                    setStroke(css(1), COLOR_CARD_BORDER)
                }
                isClickable = true
                setOnLongClickListener {
                    onShowItemId(item.itemId)
                    true
                }
            }

        val row =
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        val icon =
            ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(css(24), css(24))
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        row.addView(icon)
        // The icon bitmap is loaded on the IO dispatcher and set on the main thread. A null bitmap
        // leaves the ImageView blank.
        scope.launch(Dispatchers.IO) {
            val bmp = textures.loadItemIcon(itemInfo.resourceName(item.itemId, true))
            withContext(Dispatchers.Main) {
                if (bmp != null) icon.setImageBitmap(bmp)
            }
        }

        val labels =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(css(8), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
        labels.addView(
            TextView(context).apply {
                text = name
                setTextColor(COLOR_TEXT)
                typeface = Typeface.DEFAULT_BOLD
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
            },
        )
        labels.addView(
            TextView(context).apply {
                text = "${formatNum(item.price)} C"
                setTextColor(COLOR_GOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, css(2), 0, 0)
            },
        )
        row.addView(labels)

        val addBtn =
            TextView(context).apply {
                text = "Add"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
                gravity = Gravity.CENTER
                setPadding(css(10), css(5), css(10), css(5))
                background = rounded(COLOR_ACCENT, css(4))
                setOnClickListener { addToCart(item, 1) }
            }
        row.addView(addBtn)
        card.addView(row)

        // The card is wrapped in an outer layout whose vertical padding spaces the cards apart.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, css(3), 0, css(3))
            addView(card)
        }
    }

    // Adds qty to the line with the same itemId, tab and price, or creates it. The total is capped
    // at 99: a line at 98 plus 1 gives 99, and pressing Add again keeps 99.
    private fun addToCart(item: CashShopPackets.Item, qty: Int) {
        val key = CartKey(item.itemId, item.tab, item.price)
        val existing = cart[key]
        val newAmount = ((existing?.amount ?: 0) + qty).coerceAtMost(99)
        cart[key] = CartLine(key, newAmount)
        rebuildCart()
    }

    // Recreates the cart rows and recomputes the total from price times amount for every line.
    private fun rebuildCart() {
        cartHost.removeAllViews()
        if (cart.isEmpty()) {
            cartHost.addView(
                TextView(context).apply {
                    text = "Empty"
                    setTextColor(COLOR_MUTED)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
                    setPadding(css(4), css(8), css(4), css(8))
                },
            )
        } else {
            // Each row's remove button captures its own line.key, so removing deletes only that
            // line and rebuilds the rows.
            for (line in cart.values.toList()) {
                val name = itemInfo.displayName(line.key.itemId, true)
                val row =
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(css(2), css(3), css(2), css(3))
                    }
                row.addView(
                    TextView(context).apply {
                        text = "×${line.amount} $name"
                        setTextColor(COLOR_TEXT)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    },
                )
                row.addView(
                    TextView(context).apply {
                        text = "${formatNum(line.key.price * line.amount)} C"
                        setTextColor(COLOR_GOLD)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(9).toFloat())
                        setPadding(css(4), 0, css(4), 0)
                    },
                )
                row.addView(
                    TextView(context).apply {
                        text = "×"
                        setTextColor(COLOR_MUTED)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
                        setPadding(css(6), css(2), css(6), css(2))
                        setOnClickListener {
                            cart.remove(line.key)
                            rebuildCart()
                        }
                    },
                )
                cartHost.addView(row)
            }
        }

        // Example: lines of 2 × 500 and 1 × 1200 give a total of 2200, shown as "Total 2,200 C".
        var total = 0L
        for (line in cart.values) total += line.key.price * line.amount
        cartStatus.text = "Total ${formatNum(total)} C"
    }

    // Checks the cart against the combined balance, then passes the Kafra share and the lines to
    // onBuy. The cart is cleared only later, by a successful BuyResult.
    private fun doPurchase() {
        if (cart.isEmpty()) {
            onError("Cart is empty")
            return
        }
        var total = 0L
        for (line in cart.values) total += line.key.price * line.amount
        // The check uses cash plus Kafra points, so a total can pass even when it exceeds the cash
        // points alone.
        val balance = cashPoints + kafraPoints
        if (total > balance) {
            onError("Not enough Cash Points")
            return
        }
        // Kafra points are spent first, up to the total. Example: total 2200 with 500 Kafra gives
        // a kafraCharge of 500, while total 300 with 500 Kafra gives 300.
        val kafraCharge = kafraPoints.coerceAtMost(total)
        val lines =
            cart.values.map {
                CashShopPackets.BuyLine(itemId = it.key.itemId, amount = it.amount, tab = it.key.tab)
            }
        // BuyLine carries itemId, amount and tab but not the price the cart was built with.
        onBuy(kafraCharge, lines)
    }

    // Shared builder for the pager's previous and next buttons; rebuildList controls their alpha
    // and enabled state.
    private fun pagerChevron(label: String, onClick: () -> Unit) = TextView(context).apply {
        text = label
        setTextColor(COLOR_TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(14).toFloat())
        gravity = Gravity.CENTER
        background = rounded(COLOR_CHIP, css(4))
        setOnClickListener { onClick() }
    }

    // Creates a new drawable on every call, so views never share a background instance.
    private fun rounded(color: Int, radius: Int) = android.graphics.drawable.GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
    }

    // Adds thousands separators to a non-negative number; negative values are shown as 0.
    private fun formatNum(v: Long): String {
        val s = v.coerceAtLeast(0).toString()
        val sb = StringBuilder()
        var i = 0
        for (c in s.reversed()) {
            // A comma goes before every fourth digit counted from the right. For 1234567 the
            // reversed digits become "765,432,1", which reverses to "1,234,567".
            if (i > 0 && i % 3 == 0) sb.append(',')
            sb.append(c)
            i++
        }
        return sb.reverse().toString()
    }
}
