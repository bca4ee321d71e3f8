package net.telvetra.client.net

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Packet parsers and builders for the cart. */
object CartPackets {
  // ===== Inbound (server -> client) =====
  // Cart equipment item list.
  const val ZC_CART_EQUIP = 0x0a0f

  // Cart normal item list.
  const val ZC_CART_NORMAL = 0x0993

  const val ZC_ADD_ITEM_TO_CART = 0x0a0b // 2571 add to cart
  const val ZC_DELETE_ITEM_FROM_CART = 0x0125 // 293 remove from cart
  const val ZC_NOTIFY_CARTITEM_COUNTINFO = 0x0121 // 289
  const val ZC_ADDITEM_TO_CART_ACK = 0x012c // 300
  const val ZC_CARTOFF = 0x012b // 299

  // Older cart packets.
  const val ZC_ADD_ITEM_TO_CART_LEGACY = 0x0124 // 292
  const val ZC_ADD_ITEM_TO_CART2 = 0x01c5 // 453
  const val ZC_CART_EQUIP_LEGACY = 0x0122 // 290
  const val ZC_CART_NORMAL_LEGACY = 0x0123 // 291

  // ===== Outbound (client -> server) =====
  const val CZ_MOVE_ITEM_FROM_BODY_TO_CART = 0x0126 // 294
  const val CZ_MOVE_ITEM_FROM_CART_TO_BODY = 0x0127 // 295
  const val CZ_REQ_CHANGECART = 0x01af // 431 change cart
  const val CZ_REQ_CARTOFF = 0x012a // 298 remove cart
  const val MC_CHANGECART = 0x9a // 154

  /**
   * Cart summary counts: `u16 packetType, u16 curCount, u16 maxCount, u32
   * curWeight, u32 maxWeight`.
   */
  data class CartCountInfo(
      val itemCount: Int,
      val maxCount: Int,
      val weight: Long,
      val maxWeight: Long,
  )

  fun parseCountInfo(packet: ByteArray): CartCountInfo? {
    /**
     * 14 = opcode 2 + two u16 counts 4 + two u32 weights 8.
     */
    if (packet.size < 14) return null
    val r = PacketBuffer.wrap(packet).apply { skip(2) }
    return CartCountInfo(
        itemCount = r.readU16(),
        maxCount = r.readU16(),
        weight = r.readU32(),
        maxWeight = r.readU32(),
    )
  }

  fun parseDelete(packet: ByteArray): InventoryPackets.DeleteAck? {
    // 8 = opcode 2 + u16 index + i32 amount.
    if (packet.size < 8) return null
    val r = PacketBuffer.wrap(packet).apply { skip(2) }
    return InventoryPackets.DeleteAck(r.readU16(), r.readI32())
  }

  data class CartAdd(
      val index: Int,
      val amount: Int,
      val itemId: Int,
      val type: Int,
      val identified: Boolean,
      val damaged: Boolean,
      val refine: Int,
      val cards: IntArray,
  )

  /**
   * Add item to cart. The variant is chosen by opcode, falling back to the packet length:
   * - `0x0124` (21B): no type byte.
   * - `0x01c5` (22B): type byte after itemId.
   * - `0x0a0b` (47B): type byte after itemId.
   *
   * body: `u16 index, u32 amount, u16 itemId, u8 type?, u8 identified, u8 damaged, u8 refine,
   * u16 cards[4], ...`.
   */
  fun parseAddItem(packet: ByteArray): CartAdd? {
    if (packet.size < 2) return null
    /**
     * Opcode is read little-endian from the first two bytes; it decides the layout before length
     * does.
     */
    val opcode = (packet[0].toInt() and 0xFF) or ((packet[1].toInt() and 0xFF) shl 8)
    return when {
      opcode == ZC_ADD_ITEM_TO_CART_LEGACY -> parseAddItemLegacy0124(packet)
      opcode == ZC_ADD_ITEM_TO_CART2 -> parseAddItem01c5(packet)
      opcode == ZC_ADD_ITEM_TO_CART -> parseAddItem0a0b(packet)
      // Length-based fallback for any other opcode.
      packet.size == 21 -> parseAddItemLegacy0124(packet)
      packet.size == 22 -> parseAddItem01c5(packet)
      packet.size >= 47 -> parseAddItem0a0b(packet)
      // Unknown opcodes of 23 to 46 bytes are parsed only under the 20041215 protocol, and then
      // with the 0x01c5 layout.
      ProtocolCodec.is20041215() && packet.size >= 22 -> parseAddItem01c5(packet)
      ProtocolCodec.is20041215() && packet.size >= 21 -> parseAddItemLegacy0124(packet)
      else -> null
    }
  }

  /** `0x0124` (21B): no type byte; type is set to 3. */
  private fun parseAddItemLegacy0124(packet: ByteArray): CartAdd? {
    // 21 = opcode 2 + index 2 + amount 4 + itemId 2 + three flag bytes 3 + cards 8.
    if (packet.size < 21) return null
    val r = PacketBuffer.wrap(packet).apply { skip(2) }
    val index = r.readU16()
    // A zero or negative amount becomes 1, so a parsed add never carries an empty stack.
    val amount = r.readI32().coerceAtLeast(1)
    val itemId = r.readU16()
    val identified = r.readU8() != 0
    val damaged = r.readU8() != 0
    val refine = r.readU8()
    val cards = IntArray(4) { r.readU16() }
    // With no type byte on the wire, type is always 3 here.
    return CartAdd(index, amount, itemId, 3, identified, damaged, refine, cards)
  }

  /** `0x01c5` (22B): type byte after itemId. */
  private fun parseAddItem01c5(packet: ByteArray): CartAdd? {
    if (packet.size < 22) return null
    val r = PacketBuffer.wrap(packet).apply { skip(2) }
    val index = r.readU16()
    val amount = r.readI32().coerceAtLeast(1)
    val itemId = r.readU16()
    val type = r.readU8()
    val identified = r.readU8() != 0
    val damaged = r.readU8() != 0
    val refine = r.readU8()
    val cards = IntArray(4) { r.readU16() }
    return CartAdd(index, amount, itemId, type, identified, damaged, refine, cards)
  }

  /** `0x0a0b` (47B): type byte after itemId. */
  private fun parseAddItem0a0b(packet: ByteArray): CartAdd? {
    // Only the first 22 bytes are read; anything after the cards is ignored.
    if (packet.size < 47) return null
    val r = PacketBuffer.wrap(packet).apply { skip(2) }
    val index = r.readU16()
    val amount = r.readI32().coerceAtLeast(1)
    val itemId = r.readU16()
    val type = r.readU8()
    val identified = r.readU8() != 0
    val damaged = r.readU8() != 0
    val refine = r.readU8()
    val cards = IntArray(4) { r.readU16() }
    return CartAdd(index, amount, itemId, type, identified, damaged, refine, cards)
  }

  /** Convert a [CartAdd] into an [InventoryPackets.InvItem]. */
  fun toInvItem(add: CartAdd): InventoryPackets.InvItem =
      InventoryPackets.InvItem(
          index = add.index,
          itemId = add.itemId,
          type = add.type,
          amount = add.amount,
          identified = add.identified,
          damaged = add.damaged,
          refine = add.refine,
          cards = add.cards,
      )

  /** ZC_ADDITEM_TO_CART_ACK: `u16 packetType, u8 result`. */
  fun parseAddAck(packet: ByteArray): Int? =
      if (packet.size < 3) null else packet[2].toInt() and 0xFF

  /** Move an item from the player's body (inventory) into the cart. */
  fun buildMoveBodyToCart(index: Int, amount: Int): ByteArray {
    val p = PacketBuffer.allocate(8)
    p.writeU16(CZ_MOVE_ITEM_FROM_BODY_TO_CART)
    // Index is truncated to 16 bits, so 0x10005 is sent as 5.
    p.writeU16(index and 0xFFFF)
    // Amounts below 1 are sent as 1.
    p.writeI32(amount.coerceAtLeast(1))
    return p.asByteArray()
  }

  /** Move an item from the cart out into the player's body (inventory). */
  fun buildMoveCartToBody(index: Int, amount: Int): ByteArray {
    val p = PacketBuffer.allocate(8)
    p.writeU16(CZ_MOVE_ITEM_FROM_CART_TO_BODY)
    p.writeU16(index and 0xFFFF)
    p.writeI32(amount.coerceAtLeast(1))
    return p.asByteArray()
  }

  /**
   * Change the cart.
   *
   * @param num cart number, clamped to 1-9.
   */
  fun buildChangeCart(num: Int): ByteArray {
    val p = PacketBuffer.allocate(4)
    p.writeU16(CZ_REQ_CHANGECART)
    // Out-of-range numbers are clamped, so 0 sends 1 and 12 sends 9.
    p.writeU16(num.coerceIn(1, 9))
    return p.asByteArray()
  }

  /** Remove the cart. */
  fun buildReqCartOff(): ByteArray {
    val p = PacketBuffer.allocate(2)
    p.writeU16(CZ_REQ_CARTOFF)
    return p.asByteArray()
  }

  /** Cart numbers unlocked at a base level. */
  fun unlockedCartTypes(baseLevel: Int): List<Int> {
    // Cart 1 is always listed. Thresholds are strict: level 40 yields [1], and level 41 yields [1,
    // 2].
    val out = ArrayList<Int>(9)
    out.add(1)
    if (baseLevel > 40) out.add(2)
    if (baseLevel > 65) out.add(3)
    if (baseLevel > 80) out.add(4)
    if (baseLevel > 90) out.add(5)
    if (baseLevel > 100) out.add(6)
    if (baseLevel > 110) out.add(7)
    if (baseLevel > 120) out.add(8)
    if (baseLevel > 130) out.add(9)
    return out
  }
}
