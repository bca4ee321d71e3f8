/*
 * Builds and parses the byte packets for NPC buy/sell and cash-point shop trading, reading and
 * writing fields in order through PacketBuffer. Each builder allocates exactly the packet length,
 * writes the opcode, then a size word for variable-length packets, then one record per line. Each
 * list parser skips the 2-byte opcode and checks that the declared size equals the array length
 * and that the body splits into whole records. If any check fails it returns null instead of a
 * partial list. The fixed-size parsers only check a minimum length before reading.
 */
package net.telvetra.client.net

/**
 * Decode/encode helpers for the NPC shop / cash trade protocol.
 *
 * Buy and purchase records are `(WORD amount, WORD itemId)`; sell request
 * records are `(WORD index, WORD amount)`, where the index is a slot from the
 * server's sell list. Variable-size packets start with `[W packetType, W size]`.
 */
object ShopPackets {

    const val DEAL_BUY: Int = 0
    const val DEAL_SELL: Int = 1

    const val ZC_SELECT_DEALTYPE: Int = 0x00C4
    const val CZ_ACK_SELECT_DEALTYPE: Int = 0x00C5
    const val ZC_PC_PURCHASE_ITEMLIST: Int = 0x00C6
    const val CZ_PC_PURCHASE_ITEMLIST: Int = 0x00C8
    const val ZC_PC_SELL_ITEMLIST: Int = 0x00C7
    const val CZ_PC_SELL_ITEMLIST: Int = 0x00C9
    const val ZC_PC_PURCHASE_RESULT: Int = 0x00CA
    const val ZC_PC_SELL_RESULT: Int = 0x00CB
    const val CZ_NPC_TRADE_QUIT: Int = 0x09D4

    /**
     * Record widths in bytes: purchase and sell requests are two WORDs (4), sell-list records are
     * WORD + two ints (2+4+4 = 10), and buy-list records are two ints + byte + WORD (4+4+1+2 =
     * 11).
     */
    const val PURCHASE_ENTRY = 4
    const val SELL_ENTRY = 10
    const val BUY_ENTRY = 11
    const val SELL_REQ_ENTRY = 4

    data class BuyItem(val price: Int, val discountPrice: Int, val type: Int, val itemId: Int)
    data class SellItem(val index: Int, val price: Int, val overchargePrice: Int)
    data class PurchaseLine(val itemId: Int, val amount: Int)
    data class SellLine(val index: Int, val amount: Int)

    /** `CZ_ACK_SELECT_DEALTYPE`: pick `type` (buy/sell) for the NPC. */
    fun buildSelectDealType(shopId: Long, type: Int): ByteArray {
        /**
         * 7 bytes = 2 opcode + 4 shop id + 1 deal type.
         */
        val b = PacketBuffer.allocate(7)
        b.writeU16(CZ_ACK_SELECT_DEALTYPE)
        b.writeU32(shopId)
        b.writeU8(type and 0xFF)
        return b.array()
    }

    fun buildPurchase(lines: List<PurchaseLine>): ByteArray {
        // Example: 3 lines give 4 + 4*3 = 16 bytes, and that total is also written as the size
        // word.
        val size = 4 + PURCHASE_ENTRY * lines.size
        val b = PacketBuffer.allocate(size)
        b.writeU16(CZ_PC_PURCHASE_ITEMLIST)
        b.writeU16(size)
        for (l in lines) {
            // A negative amount is clamped to 0 first, then only the low 16 bits are kept, so
            // 70000 is sent as 4464.
            b.writeU16(l.amount.coerceAtLeast(0) and 0xFFFF)
            b.writeU16(l.itemId and 0xFFFF)
        }
        return b.array()
    }

    fun buildSell(lines: List<SellLine>): ByteArray {
        val size = 4 + SELL_REQ_ENTRY * lines.size
        val b = PacketBuffer.allocate(size)
        b.writeU16(CZ_PC_SELL_ITEMLIST)
        b.writeU16(size)
        for (l in lines) {
            // Index goes first here, the reverse of the purchase record order.
            b.writeU16(l.index and 0xFFFF)
            b.writeU16(l.amount.coerceAtLeast(0) and 0xFFFF)
        }
        return b.array()
    }

    fun buildCloseNpcShop(): ByteArray {
        val b = PacketBuffer.allocate(2)
        b.writeU16(CZ_NPC_TRADE_QUIT)
        return b.array()
    }

    /**
     * Returns the 4-byte shop id that follows the opcode; it needs at least 6 bytes.
     */
    fun parseSelectDealType(packet: ByteArray): Long? {
        if (packet.size < 6) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        return b.readU32()
    }

    fun parseBuyList(packet: ByteArray): List<BuyItem>? {
        if (packet.size < 4) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val size = b.readU16()
        // The size word must equal the real array length. For example, a 26-byte packet with size
        // 26 has a 22-byte body, which is two 11-byte records; a 27-byte body would fail the
        // modulo check below.
        if (size != packet.size || size < 4) return null
        val body = size - 4
        if (body % BUY_ENTRY != 0) return null
        val out = ArrayList<BuyItem>(body / BUY_ENTRY)
        repeat(body / BUY_ENTRY) {
            val price = b.readI32()
            val discount = b.readI32()
            val type = b.readU8()
            val itemId = b.readU16()
            out += BuyItem(price, discount, type, itemId)
        }
        return out
    }

    fun parseSellList(packet: ByteArray): List<SellItem>? {
        if (packet.size < 4) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val size = b.readU16()
        if (size != packet.size || size < 4) return null
        val body = size - 4
        if (body % SELL_ENTRY != 0) return null
        val out = ArrayList<SellItem>(body / SELL_ENTRY)
        repeat(body / SELL_ENTRY) {
            val index = b.readU16()
            val price = b.readI32()
            val overcharge = b.readI32()
            out += SellItem(index, price, overcharge)
        }
        return out
    }

    /**
     * The result is the single byte right after the opcode, widened to 0..255.
     */
    fun parseBuyResult(packet: ByteArray): Int? {
        if (packet.size < 3) return null
        return packet[2].toInt() and 0xFF
    }

    fun parseSellResult(packet: ByteArray): Int? {
        if (packet.size < 3) return null
        return packet[2].toInt() and 0xFF
    }

    const val ZC_PC_CASH_POINT_ITEMLIST: Int = 0x0287
    const val CZ_PC_BUY_CASH_POINT_ITEM: Int = 0x0288
    const val ZC_PC_CASH_POINT_UPDATE: Int = 0x0289

    /**
     * The cash list header is opcode 2 + size 2 + cash points 4 + kafra points 4 = 12. The cash
     * buy header is opcode 2 + size 2 + kafra points 4 + line count 2 = 10.
     */
    const val CASH_LIST_HEADER = 12
    const val CASH_LIST_ENTRY = 11
    const val CASH_BUY_HEADER = 10
    const val CASH_BUY_ENTRY = 4

    data class CashShopList(val cashPoints: Long, val kafraPoints: Long, val items: List<BuyItem>)

    fun parseCashBuyList(packet: ByteArray): CashShopList? {
        if (packet.size < CASH_LIST_HEADER) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val size = b.readU16()
        if (size != packet.size || size < CASH_LIST_HEADER) return null
        val cash = b.readU32()
        val kafra = b.readU32()
        val body = size - CASH_LIST_HEADER
        /**
         * The item records after the 12-byte header reuse the 11-byte buy-list layout.
         */
        if (body % BUY_ENTRY != 0) return null
        val out = ArrayList<BuyItem>(body / BUY_ENTRY)
        repeat(body / BUY_ENTRY) {
            val price = b.readI32()
            val discount = b.readI32()
            val type = b.readU8()
            val itemId = b.readU16()
            out += BuyItem(price, discount, type, itemId)
        }
        return CashShopList(cash, kafra, out)
    }

    fun buildCashPurchase(kafraPoints: Long, lines: List<PurchaseLine>): ByteArray {
        // Example: 2 lines give 10 + 4*2 = 18 bytes.
        val size = CASH_BUY_HEADER + PURCHASE_ENTRY * lines.size
        val b = PacketBuffer.allocate(size)
        b.writeU16(CZ_PC_BUY_CASH_POINT_ITEM)
        b.writeU16(size)
        // Negative point values are sent as 0.
        b.writeU32(kafraPoints.coerceAtLeast(0))
        b.writeU16(lines.size and 0xFFFF)
        for (l in lines) {
            b.writeU16(l.amount.coerceAtLeast(0) and 0xFFFF)
            b.writeU16(l.itemId and 0xFFFF)
        }
        return b.array()
    }

    data class CashResult(val cashPoints: Long, val kafraPoints: Long, val result: Int)

    fun parseCashResult(packet: ByteArray): CashResult? {
        /**
         * 12 bytes = opcode 2 + cash points 4 + kafra points 4 + result WORD 2.
         */
        if (packet.size < 12) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val cash = b.readU32()
        val kafra = b.readU32()
        val result = b.readU16()
        return CashResult(cash, kafra, result)
    }
}
