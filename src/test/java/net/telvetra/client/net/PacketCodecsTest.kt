/*
 * Builds packets field by field with PacketBuffer, feeds them to the packet parsers, and compares
 * the builders' output with exact bytes. ProtocolCodec.packetVer is global state that changes
 * which opcodes parse, so the test sets it and resets it in finally. Most parse cases are also cut
 * a byte short, or given a size word that disagrees with the length, to show the parser returns
 * null.
 */
package net.telvetra.client.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The first commit's packet codecs, driven with packets built here. */
class PacketCodecsTest {

    /**
     * array() returns all size bytes, not only those written, so the packet length always equals
     * size.
     */
    private fun packet(size: Int, fill: PacketBuffer.() -> Unit): ByteArray =
        PacketBuffer.allocate(size).apply(fill).array()

    /**
     * copyOf pads the string with zero bytes or cuts it to len, so each text field is exactly len
     * bytes.
     */
    private fun PacketBuffer.text(s: String, len: Int) = s.toByteArray().copyOf(len).forEach { writeU8(it.toInt()) }

    @Test
    fun cartAddItemFillsTheStoreAndMovesAreBuilt() {
        // The fields are index 3, amount 0, item 501, type 2, identified 1, damaged 0, refine 7
        // and the first card 4001. These fill 16 bytes, and the rest of the packet stays zero.
        fun add(opcode: Int, size: Int) = packet(size) {
            writeU16(opcode); writeU16(3); writeI32(0); writeU16(501); writeU8(2)
            writeU8(1); writeU8(0); writeU8(7); writeU16(4001)
        }
        val item = CartPackets.toInvItem(CartPackets.parseAddItem(add(CartPackets.ZC_ADD_ITEM_TO_CART2, 22))!!)
        val store = InventoryStore().apply { put(item) }
        val got = store[3]!!
        // A zero amount is sent as 1; the type byte follows the item id.
        assertEquals(listOf(501, 1, 2, true, false, 7), listOf(got.itemId, got.amount, got.type, got.identified, got.damaged, got.refine))
        assertArrayEquals(intArrayOf(4001, 0, 0, 0), got.cards)
        store.clear()
        assertNull(store[3])

        // An unknown 23-byte opcode is read only under the 20041215 packet version.
        assertNull(CartPackets.parseAddItem(add(0x0999, 23)))
        try {
            ProtocolCodec.packetVer = 20041215
            assertEquals(501, CartPackets.parseAddItem(add(0x0999, 23))!!.itemId)
        } finally {
            // The reset keeps the version change from reaching other tests.
            ProtocolCodec.packetVer = 0
        }

        assertEquals(InventoryPackets.DeleteAck(9, 2), CartPackets.parseDelete(packet(8) { writeU16(0x0125); writeU16(9); writeI32(2) }))
        // The index is written as its low 16 bits (0x10005 becomes 05 00), and an amount of 0
        // becomes 1.
        assertArrayEquals(byteArrayOf(0x26, 0x01, 5, 0, 1, 0, 0, 0), CartPackets.buildMoveBodyToCart(0x10005, 0))
        // Opcode 0x01AF, with a cart number of 12 written as 9.
        assertArrayEquals(byteArrayOf(0xAF.toByte(), 0x01, 9, 0), CartPackets.buildChangeCart(12))
    }

    @Test
    fun shopListsAndRequests() {
        // The 4-byte header plus one 11-byte row (price, second price, type, item id) gives 15.
        val list = packet(15) { writeU16(0x00C6); writeU16(15); writeI32(100); writeI32(90); writeU8(4); writeU16(1201) }
        assertEquals(listOf(ShopPackets.BuyItem(100, 90, 4, 1201)), ShopPackets.parseBuyList(list))
        // The size word must match the packet.
        assertNull(ShopPackets.parseBuyList(list.copyOf(16)))
        // Opcode 0x00C8 and length 8, then the amount and the item id as 16-bit words. 70000
        // (0x11170) keeps only 0x1170, and 1201 is 0x04B1.
        assertArrayEquals(byteArrayOf(0xC8.toByte(), 0, 8, 0, 0x70, 0x11, 0xB1.toByte(), 0x04),
            ShopPackets.buildPurchase(listOf(ShopPackets.PurchaseLine(itemId = 1201, amount = 70000))))
        // The id fills four 0xFF bytes, followed by the one-byte deal type.
        assertArrayEquals(byteArrayOf(0xC5.toByte(), 0, -1, -1, -1, -1, 1),
            ShopPackets.buildSelectDealType(0xFFFFFFFFL, ShopPackets.DEAL_SELL))
    }

    @Test
    fun recoveryTicks() {
        // On 0x013D the amount is a signed word, so 0xFFFF reads as -1, and type 7 counts as SP.
        val hp = RecoveryPackets.parse(packet(6) { writeU16(0x013D); writeU16(7); writeU16(0xFFFF) })!!
        assertEquals(RecoveryPackets.Recovery(7, -1), hp)
        assertTrue(hp.isSp)
        // 0x0A27 carries a 4-byte amount, so 70000 fits.
        assertEquals(70000, RecoveryPackets.parse(packet(8) { writeU16(0x0A27); writeU16(0); writeI32(70000) })!!.amount)
        assertNull(RecoveryPackets.parse(packet(6) { writeU16(0x0A27) }))
    }

    @Test
    fun rankingListBecomesAnEvent() {
        // A 6-byte header plus one 92-byte row (three words, two ids, three 24-byte names and
        // more) gives 98. A row count of 2 cannot fit, so only one row is parsed.
        val p = packet(98) {
            writeU16(RankingPackets.ZC_RANKING_LIST); writeU16(98); writeU8(RankingPackets.TYPE_MVP)
            writeU8(2) // one more row than the body holds
            writeU16(1); writeU32(150001); writeU16(0xFFFF); writeU16(99); writeU16(70)
            writeU32(12); writeU32(0); text("Alice", 24); text("Guild", 24); text("", 24)
        }
        val event = RankingUiEvent.List(RankingPackets.parseList(p)!!)
        val row = event.data.rows.single()
        assertEquals(RankingPackets.TYPE_MVP, event.data.type)
        // The class word 0xFFFF comes back as -1.
        assertEquals(listOf(1, 150001, -1, 99, "Alice", "Guild", ""), listOf(row.rank, row.id, row.classId, row.level, row.name, row.sub, row.extra))
        assertNull(RankingPackets.parseList(p.copyOf(97)))
        // Opcode 0x0BA8, where a type of 256 comes out as two zero bytes.
        assertArrayEquals(byteArrayOf(0xA8.toByte(), 0x0B, 0, 0), RankingPackets.buildQuery(256))
    }

    @Test
    fun compendiumDroppersKeepToTheBody() {
        // A 10-byte header plus one 56-byte row gives 66. The count word says 2, but the parser
        // stops at the end of the body.
        val p = packet(66) {
            writeU16(CompendiumPackets.ZC_COMPENDIUM_ITEM_DROPPERS); writeU16(66); writeU32(909); writeU16(2)
            writeU32(1002); writeU32(7000); text("Poring", 48)
        }
        assertEquals(CompendiumPackets.ItemDroppers(909, listOf(CompendiumPackets.Dropper(1002, 7000, "Poring"))),
            CompendiumPackets.parseItemDroppers(p))
        // Opcode 0x0BA4, followed by the mob id 1002 (0x03EA) as a 4-byte value.
        assertArrayEquals(byteArrayOf(0xA4.toByte(), 0x0B, 0xEA.toByte(), 0x03, 0, 0), CompendiumPackets.buildMobQuery(1002))
    }

    @Test
    fun navigationAndFastMoveEventsHoldTheirValues() {
        // A fast move given only its cell takes the default pace and pose.
        assertEquals(PendingFastMove(4, 5, 15, false, false, -1), PendingFastMove(4, 5))
        // The event stores a negative flag and out-of-range coordinates as given.
        val nav = NavigateToEvent(type = 1, flag = -3, hideWindow = true, map = "prontera", x = 999, y = -1, mobId = 0)
        assertEquals(listOf(-3, 999, -1), listOf(nav.flag, nav.x, nav.y))
    }
}
