package net.telvetra.client.net

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Cash Shop packets: open/close, per-tab item listing and buying.
 *
 *   - CZ_SE_CASHSHOP_OPEN1 2116: open request; the server replies with
 *     ZC_SE_CASHSHOP_OPEN (2603) or ZC_SE_CASHSHOP_OPEN_LEGACY (2117).
 *   - CZ_PC_CASH_POINT_ITEMLIST 2249: request the item listing; the
 *     server replies with ZC_ACK_SCHEDULER_CASHITEM (2250), one tab per
 *     packet.
 *   - CZ_SE_PC_BUY_CASHITEM_LIST 2120: variable-length buy request:
 *     u16 id, u16 len, u16 itemCount, u32 kafraPoints, then itemCount x
 *     10 bytes (u32 item_id, u32 amount, u16 tab).
 *   - ZC_SE_PC_BUY_CASHITEM_RESULT 2121: u16 id, u32 item_id,
 *     u16 result, u32 cash_points, u32 kafra_points.
 *   - CZ_CASH_SHOP_CLOSE 2122: close the shop.
 *
 * ---- ZC_SE_CASHSHOP_OPEN (2603) ----
 *   u16 packet_id; u32 cash_points; u32 kafra_points; [u32 tab]
 * ---- ZC_SE_CASHSHOP_OPEN_LEGACY (2117) ----
 *   u16 packet_id; u32 cash_points; u32 kafra_points
 * ---- ZC_ACK_SCHEDULER_CASHITEM (2250) ----
 *   u16 packet_id; u16 len; u16 count; u16 tab;
 *   count x { u16 item_id; u32 price }
 *   (len is the whole packet length; tab indexes 0..8)
 * ---- ZC_SE_PC_BUY_CASHITEM_RESULT (2121, 16 bytes) ----
 *   u16 packet_id; u32 item_id; u16 result;
 *   u32 cash_points; u32 kafra_points
 */
object CashShopPackets {

    /**
     * Ids are written as little-endian u16, so every one must stay below 0x10000.
     */
    const val CZ_SE_CASHSHOP_OPEN1 = 0x844      // 2116
    const val CZ_CASH_SHOP_CLOSE = 0x84A        // 2122
    const val CZ_SE_PC_BUY_CASHITEM_LIST = 0x848 // 2120
    const val CZ_PC_CASH_POINT_ITEMLIST = 0x8C9 // 2249

    const val ZC_SE_CASHSHOP_OPEN = 0xA2B         // 2603
    const val ZC_SE_CASHSHOP_OPEN_LEGACY = 0x845  // 2117
    const val ZC_ACK_SCHEDULER_CASHITEM = 0x8CA   // 2250
    const val ZC_SE_PC_BUY_CASHITEM_RESULT = 0x849 // 2121

    const val TAB_NEW = 0
    const val TAB_HOT = 1
    const val TAB_LIMITED = 2
    const val TAB_RENTAL = 3
    const val TAB_PERMANENT = 4
    const val TAB_SCROLLS = 5
    const val TAB_CONSUMABLES = 6
    const val TAB_OTHER = 7
    const val TAB_SALE = 8

    /**
     * 14 = u16 id + u32 cash + u32 kafra + u32 tab, the longer open layout.
     */
    const val OPEN_LEN = 14
    const val LIST_HEADER = 8      // u16 id + u16 len + u16 count + u16 tab
    const val LIST_ROW = 6         // u16 item_id + u32 price
    /**
     * 16 = u16 id + u32 item + u16 result + u32 cash + u32 kafra.
     */
    const val BUY_RESULT_LEN = 16

    /**
     * Points are Long so the full unsigned u32 range fits without going negative.
     */
    data class Open(val cashPoints: Long, val kafraPoints: Long, val tab: Int = 0)
    data class Item(val itemId: Int, val price: Long, val tab: Int)
    data class TabList(val tab: Int, val items: List<Item>)
    data class BuyResult(val itemId: Int, val result: Int, val cashPoints: Long, val kafraPoints: Long)

    fun buildOpen(): ByteArray = ByteBuffer
        .allocate(2).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(CZ_SE_CASHSHOP_OPEN1.toShort())
        .array()

    fun buildClose(): ByteArray = ByteBuffer
        .allocate(2).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(CZ_CASH_SHOP_CLOSE.toShort())
        .array()

    fun buildListRequest(): ByteArray = ByteBuffer
        .allocate(2).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(CZ_PC_CASH_POINT_ITEMLIST.toShort())
        .array()

    data class BuyLine(val itemId: Int, val amount: Int, val tab: Int)

    /**
     * CZ_SE_PC_BUY_CASHITEM_LIST: the variable-length cash-buy request.
     * `u16 id`; `u16 len`; `u16 itemCount`; `u32 kafraPoints`; then per
     * line `u32 itemId`, `u32 amount`, `u16 tab`.
     */
    fun buildBuy(kafraPoints: Long, lines: List<BuyLine>): ByteArray {
        require(lines.isNotEmpty())
        // The 10-byte header is u16 id + u16 len + u16 count + u32 kafra, plus 10 bytes per line.
        // For example, 2 lines give 30 bytes.
        val len = 10 + lines.size * 10
        val buf = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(CZ_SE_PC_BUY_CASHITEM_LIST.toShort())
        buf.putShort(len.toShort())
        buf.putShort(lines.size.toShort())
        // toInt keeps the low 32 bits, so a value that came from readU32 is written back as the
        // same u32.
        buf.putInt(kafraPoints.toInt())
        for (l in lines) {
            buf.putInt(l.itemId)
            buf.putInt(l.amount)
            buf.putShort(l.tab.toShort())
        }
        return buf.array()
    }

    /**
     * Both open layouts carry `u32 cash_points` at offset 2 and the
     * Kafra points at offset 6; the newer layout may carry a trailing
     * u32 tab.
     */
    fun parseOpen(packet: ByteArray): Open? {
        // 10 bytes is the shorter legacy layout, the minimum shared by both ids.
        if (packet.size < 10) return null
        val b = PacketBuffer.wrap(packet)
        val id = b.readU16()
        if (id != ZC_SE_CASHSHOP_OPEN && id != ZC_SE_CASHSHOP_OPEN_LEGACY) return null
        val cash = b.readU32()
        val kafra = b.readU32()
        // The tab is read only for the newer id and only when 4 more bytes remain; otherwise it is
        // 0 (TAB_NEW).
        val tab = if (id == ZC_SE_CASHSHOP_OPEN && b.remaining >= 4) {
            b.readU32().toInt()
        } else 0
        return Open(cashPoints = cash, kafraPoints = kafra, tab = tab)
    }

    /**
     * A per-tab item listing. `u16 len` must equal the whole packet
     * length; the row count comes from the `u16 count` field and rows
     * are 6 bytes each. Returns the tab id + items, or null on any
     * framing error.
     */
    fun parseTabList(packet: ByteArray): TabList? {
        if (packet.size < LIST_HEADER) return null
        val b = PacketBuffer.wrap(packet)
        if (b.readU16() != ZC_ACK_SCHEDULER_CASHITEM) return null
        val len = b.readU16()
        // Rejects any frame whose declared length differs from the bytes received.
        if (len != packet.size || len < LIST_HEADER) return null
        val count = b.readU16()
        val tab = b.readU16()
        val items = ArrayList<Item>(count)
        for (i in 0 until count) {
            // Rows that do not fit are dropped rather than failing. For example, len 20 leaves 12
            // row bytes, so only 2 items come back even if count says 5.
            if (b.remaining < LIST_ROW) break
            val itemId = b.readU16()
            val price = b.readU32()
            // Every row is tagged with the packet's tab, so items from several packets can be
            // merged.
            items += Item(itemId, price, tab)
        }
        return TabList(tab, items)
    }

    /** `u16 id`; `u32 itemId`; `u16 result`; `u32 cashPoints`; `u32 kafraPoints`. */
    fun parseBuyResult(packet: ByteArray): BuyResult? {
        if (packet.size < BUY_RESULT_LEN) return null
        val b = PacketBuffer.wrap(packet)
        if (b.readU16() != ZC_SE_PC_BUY_CASHITEM_RESULT) return null
        // Item ids above Int.MAX_VALUE come back negative.
        val itemId = b.readU32().toInt()
        val result = b.readU16()
        val cash = b.readU32()
        val kafra = b.readU32()
        return BuyResult(itemId, result, cash, kafra)
    }

    /** Display label for a shop tab index. */
    fun tabLabel(tab: Int): String = when (tab) {
        // Indices outside 0..8 fall through to a numbered label.
        TAB_NEW -> "New"
        TAB_HOT -> "Hot"
        TAB_LIMITED -> "Limited"
        TAB_RENTAL -> "Rental"
        TAB_PERMANENT -> "Permanent"
        TAB_SCROLLS -> "Scrolls"
        TAB_CONSUMABLES -> "Consumables"
        TAB_OTHER -> "Other"
        TAB_SALE -> "Sale"
        else -> "Tab $tab"
    }

    /**
     * Display label for a buy result code; 0 = purchase complete.
     */
    fun buyResultLabel(code: Int): String = when (code) {
        // Codes above 12 get the generic label with the raw code shown.
        0 -> "Purchase complete"
        1 -> "Cash Shop system error"
        2 -> "Not enough Cash Points"
        3 -> "Unknown cash item"
        4 -> "Too heavy"
        5 -> "Inventory full"
        6 -> "Cannot buy right now"
        7 -> "Over item limit"
        8 -> "Some items failed"
        9 -> "Stack limit"
        10 -> "Per-item limit"
        11 -> "Purchase failed"
        12 -> "Cash Shop busy"
        else -> "Purchase failed ($code)"
    }
}
