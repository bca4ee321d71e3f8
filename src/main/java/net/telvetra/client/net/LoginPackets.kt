package net.telvetra.client.net

import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.screens.ChatRoomSign
import net.telvetra.client.screens.CharServer
import net.telvetra.client.screens.LoginSession
import net.telvetra.client.screens.ShopSign
import net.telvetra.client.world.RoReader

/**
 * Codecs of the session packets: login, char select, map entry, server move and the signs the map
 * server shows. Little endian; char[n] is NUL-padded CP949; an ip is 4 bytes in address order.
 * stubs/GameServerStub.java follows these layouts.
 *
 * Login server
 *   0x0064 CA_LOGIN (55): u16 id; u32 version; char[24] username; char[24] password; u8 clientType
 *   0x0069 AC_ACCEPT_LOGIN (var): u16 id; u16 len; u32 loginId1; u32 accountId; u32 loginId2;
 *     u32 lastIp; char[26] lastLogin; u8 sex; then 32 bytes per char server:
 *     u8[4] ip; u16 port; char[20] name; u16 users; u16 type; u16 isNew
 *   0x006a AC_REFUSE_LOGIN (23): u16 id; u8 code; char[20] blockDate
 * Char server
 *   0x0065 CH_ENTER (17): u16 id; u32 accountId; u32 loginId1; u32 loginId2; u16 unused; u8 sex.
 *     The server first echoes u32 accountId as 4 raw bytes, then 0x006b or 0x006c, and after
 *     0x006b always 0x08b9.
 *   0x006b HC_ACCEPT_ENTER (var): u16 id; u16 len; u8 totalSlots; u8 openSlots; then one
 *     52-byte row per character: u32 charId; u16 jobId; u16 baseLevel; u16 hair; u8 sex; u8 slot;
 *     char[24] name; char[16] mapName
 *   0x006c HC_REFUSE_ENTER (3): u16 id; u8 code (also the refusal of 0x0066)
 *   0x08b9 HC_SECOND_PASSWD_LOGIN (12): u16 id; u32 seed; u32 accountId; u16 state:
 *     0 = no PIN needed or PIN accepted, 1 = enter the PIN, 2 = wrong PIN. Also answers 0x08b8.
 *   0x08b8 CH_SECOND_PASSWD_ACK (10): u16 id; u32 accountId; char[4] pin
 *   0x0067 CH_MAKE_CHAR (37): u16 id; char[24] name; u8 str, agi, vit, int, dex, luk; u8 slot;
 *     u16 hairColor; u16 hairStyle
 *   0x006d HC_ACCEPT_MAKECHAR (54): u16 id; one 52-byte character row
 *   0x006e HC_REFUSE_MAKECHAR (3): u16 id; u8 code: 0 name taken, 1 refused, 2 symbols in the
 *     name, 3 slot not available
 *   0x0066 CH_SELECT_CHAR (3): u16 id; u8 slot
 *   0x0071 HC_NOTIFY_ZONESVR (28): u16 id; u32 charId; char[16] mapName; u8[4] ip; u16 port
 * Map server
 *   0x0072 CZ_ENTER (19): u16 id; u32 accountId; u32 charId; u32 loginId1; u32 clientTick; u8 sex
 *   0x0073 ZC_ACCEPT_ENTER (11): u16 id; u32 startTime; u8[3] posDir (x 10 bits, y 10 bits,
 *     dir 4 bits, high bits first); u8 xSize; u8 ySize
 *   0x0092 ZC_NPCACK_SERVERMOVE (28): u16 id; char[16] mapName; u16 x; u16 y; u8[4] ip; u16 port
 *   0x0131 ZC_STORE_ENTRY (86): u16 id; u32 aid; char[80] title
 *   0x0132 ZC_DISAPPEAR_ENTRY (6): u16 id; u32 aid
 *   0x00d7 ZC_ROOM_NEWENTRY (var): u16 id; u16 len; u32 ownerAid; u32 roomId; u16 limit;
 *     u16 users; u8 type; char[len - 17] title
 *   0x00d8 ZC_DESTROY_ROOM (6): u16 id; u32 roomId
 * Map property, ranking and cash shop layouts are in MapPropertyPackets and CashShopPackets.
 */
internal object LoginPackets {
    const val CA_LOGIN = 0x0064
    const val AC_ACCEPT_LOGIN = 0x0069
    const val AC_REFUSE_LOGIN = 0x006a
    const val CH_ENTER = 0x0065
    const val HC_ACCEPT_ENTER = 0x006b
    const val HC_REFUSE_ENTER = 0x006c
    const val HC_SECOND_PASSWD_LOGIN = 0x08b9
    const val CH_SECOND_PASSWD_ACK = 0x08b8
    const val CH_MAKE_CHAR = 0x0067
    const val HC_ACCEPT_MAKECHAR = 0x006d
    const val HC_REFUSE_MAKECHAR = 0x006e
    const val CH_SELECT_CHAR = 0x0066
    const val HC_NOTIFY_ZONESVR = 0x0071
    const val CZ_ENTER = 0x0072
    const val ZC_ACCEPT_ENTER = 0x0073
    const val ZC_NPCACK_SERVERMOVE = 0x0092
    const val ZC_STORE_ENTRY = 0x0131
    const val ZC_DISAPPEAR_ENTRY = 0x0132
    const val ZC_ROOM_NEWENTRY = 0x00d7
    const val ZC_DESTROY_ROOM = 0x00d8

    const val PIN_NONE = 0
    const val PIN_ASK = 1

    private const val CHAR_ROW = 52

    /** Length of each packet a server sends, by id; -1 = variable, framed by its u16 size. */
    val SERVER_LENGTHS: Map<Int, Int> = mapOf(
        AC_ACCEPT_LOGIN to -1, AC_REFUSE_LOGIN to 23,
        HC_ACCEPT_ENTER to -1, HC_REFUSE_ENTER to 3, HC_SECOND_PASSWD_LOGIN to 12,
        HC_ACCEPT_MAKECHAR to 2 + CHAR_ROW, HC_REFUSE_MAKECHAR to 3, HC_NOTIFY_ZONESVR to 28,
        ZC_ACCEPT_ENTER to 11, ZC_NPCACK_SERVERMOVE to 28,
        ZC_STORE_ENTRY to 86, ZC_DISAPPEAR_ENTRY to 6, ZC_ROOM_NEWENTRY to -1, ZC_DESTROY_ROOM to 6,
        MapPropertyPackets.ZC_NOTIFY_MAPPROPERTY to 4, MapPropertyPackets.ZC_MAPPROPERTY_R2 to 8,
        MapPropertyPackets.ZC_NOTIFY_MAPPROPERTY2 to 4, MapPropertyPackets.ZC_NOTIFY_RANKING to 14,
        CashShopPackets.ZC_SE_CASHSHOP_OPEN to CashShopPackets.OPEN_LEN,
        CashShopPackets.ZC_SE_CASHSHOP_OPEN_LEGACY to 10,
        CashShopPackets.ZC_ACK_SCHEDULER_CASHITEM to -1,
        CashShopPackets.ZC_SE_PC_BUY_CASHITEM_RESULT to CashShopPackets.BUY_RESULT_LEN,
    )

    fun id(p: ByteArray): Int = PacketBuffer.wrap(p).readU16()

    /** The u32 after the id: the aid of 0x0132, the room id of 0x00d8. */
    fun parseU32At2(p: ByteArray): Long = PacketBuffer.wrap(p).apply { skip(2) }.readU32()

    /** The u8 code of 0x006a, 0x006c and 0x006e. */
    fun parseCode(p: ByteArray): Int = p[2].toInt() and 0xFF

    fun buildLogin(version: Int, username: String, password: String): ByteArray =
        PacketBuffer.allocate(55).apply {
            writeU16(CA_LOGIN); writeI32(version); writeFixed(username, 24); writeFixed(password, 24); writeU8(0)
        }.array()

    /** The session and the char servers; an ip of 0 is kept as "0.0.0.0" for the caller to replace. */
    fun parseLoginAccept(p: ByteArray): Pair<LoginSession, List<CharServer>> {
        val b = PacketBuffer.wrap(p).apply { skip(2) }
        val len = b.readU16()
        val id1 = b.readU32()
        val aid = b.readU32()
        val id2 = b.readU32()
        b.skip(4 + 26)
        val session = LoginSession(aid, id1, id2, b.readU8())
        val servers = (47 until len step 32).filter { it + 32 <= p.size }.map { o ->
            val r = PacketBuffer.wrap(p).apply { skip(o + 4) }
            val port = r.readU16()
            r.skip(20)
            CharServer(RoString.decodeFixed(p, o + 6, 20), ip(p, o), port, r.readU16())
        }
        return session to servers
    }

    fun buildCharEnter(s: LoginSession): ByteArray = PacketBuffer.allocate(17).apply {
        writeU16(CH_ENTER); writeU32(s.accountId); writeU32(s.loginId1); writeU32(s.loginId2)
        writeU16(0); writeU8(s.sex)
    }.array()

    /** 0x006b: total slots, open slots and the characters. */
    fun parseCharList(p: ByteArray): Triple<Int, Int, List<CharacterInfo>> {
        val len = PacketBuffer.wrap(p).apply { skip(2) }.readU16()
        val rows = (6 until minOf(len, p.size) - CHAR_ROW + 1 step CHAR_ROW).map { parseCharRow(p, it) }
        return Triple(p[4].toInt() and 0xFF, p[5].toInt() and 0xFF, rows)
    }

    fun parseCharRow(p: ByteArray, offset: Int): CharacterInfo {
        val b = PacketBuffer.wrap(p).apply { skip(offset) }
        val charId = b.readU32()
        val job = b.readU16()
        val level = b.readU16()
        val hair = b.readU16()
        val sex = b.readU8()
        val slot = b.readU8()
        return CharacterInfo(
            charId = charId, name = RoString.decodeFixed(p, offset + 12, 24), slot = slot, jobId = job,
            baseLevel = level, mapName = RoString.decodeFixed(p, offset + 36, 16), hair = hair, sex = sex,
        )
    }

    /** The state of 0x08b9. */
    fun parsePinState(p: ByteArray): Int = PacketBuffer.wrap(p).apply { skip(10) }.readU16()

    fun buildPin(accountId: Long, pin: String): ByteArray = PacketBuffer.allocate(10).apply {
        writeU16(CH_SECOND_PASSWD_ACK); writeU32(accountId); writeFixed(pin, 4)
    }.array()

    fun buildMakeChar(name: String, slot: Int): ByteArray = PacketBuffer.allocate(37).apply {
        writeU16(CH_MAKE_CHAR); writeFixed(name, 24)
        // Even stats and the default look; the create panel asks only for a name and a slot.
        repeat(6) { writeU8(5) }
        writeU8(slot); writeU16(0); writeU16(0)
    }.array()

    fun buildSelectChar(slot: Int): ByteArray =
        PacketBuffer.allocate(3).apply { writeU16(CH_SELECT_CHAR); writeU8(slot) }.array()

    /** 0x0071: char id, map name, map server ip and port. */
    data class Zone(val charId: Long, val mapName: String, val host: String, val port: Int)

    fun parseZone(p: ByteArray): Zone {
        val b = PacketBuffer.wrap(p).apply { skip(2) }
        val charId = b.readU32()
        b.skip(20)
        return Zone(charId, RoString.decodeFixed(p, 6, 16), ip(p, 22), b.readU16())
    }

    fun buildMapEnter(s: LoginSession, charId: Long, tick: Long): ByteArray = PacketBuffer.allocate(19).apply {
        writeU16(CZ_ENTER); writeU32(s.accountId); writeU32(charId); writeU32(s.loginId1); writeU32(tick)
        writeU8(s.sex)
    }.array()

    /** 0x0073: x, y and dir from the packed 3 bytes. */
    fun parseAcceptEnter(p: ByteArray): Triple<Int, Int, Int> {
        val (a, b, c) = Triple(p[6].toInt() and 0xFF, p[7].toInt() and 0xFF, p[8].toInt() and 0xFF)
        return Triple((a shl 2) or (b shr 6), ((b and 0x3F) shl 4) or (c shr 4), c and 0x0F)
    }

    fun parseServerMove(p: ByteArray): PendingServerMove {
        val b = PacketBuffer.wrap(p).apply { skip(18) }
        val x = b.readU16()
        val y = b.readU16()
        b.skip(4)
        return PendingServerMove(RoString.decodeFixed(p, 2, 16), x, y, ip(p, 22), b.readU16())
    }

    fun parseShopSign(p: ByteArray): ShopSign = ShopSign(parseU32At2(p), RoString.decodeFixed(p, 6, 80))

    fun parseChatRoomSign(p: ByteArray): ChatRoomSign {
        val b = PacketBuffer.wrap(p).apply { skip(2) }
        val len = b.readU16()
        val owner = b.readU32()
        val room = b.readU32()
        val limit = b.readU16()
        val users = b.readU16()
        return ChatRoomSign(room, owner, RoString.decode(p, 17, minOf(len, p.size)), users, limit)
    }

    private fun ip(p: ByteArray, o: Int): String = (o until o + 4).joinToString(".") { (p[it].toInt() and 0xFF).toString() }

    private fun PacketBuffer.writeFixed(s: String, len: Int) {
        val bytes = s.toByteArray(RoReader.CP949)
        for (i in 0 until len) writeU8(if (i < bytes.size) bytes[i].toInt() else 0)
    }
}
