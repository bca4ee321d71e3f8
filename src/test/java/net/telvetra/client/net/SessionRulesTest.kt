/*
 * Checks the session rules. It tests how RoConnection frames packets, using a raw socket on a
 * background thread. It checks RoString's CP949 decoding, how property packets fold into an
 * immutable MapState, slot order for characters, and the effect bits behind carts and mounts. It
 * also checks that BattleTargetResolver only auto-targets monster-like actors.
 */
package net.telvetra.client.net

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.MapActor
import net.telvetra.client.render.BattleTargetResolver
import net.telvetra.client.sprite.MountTable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the map session relies on: framing, strings, map state, list order, effect bits. */
class SessionRulesTest {

    @Test
    fun connectionFramesFixedAndSizedPacketsAndRefusesShortSizes() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val peer = thread {
                server.accept().use { s ->
                    s.getOutputStream().write(byteArrayOf(0x81.toByte(), 0, 3, 0x9A.toByte(), 1, 6, 0, 7, 8, 0x11, 0x22, 3, 0))
                    // The read blocks until the client closes the socket, so the peer cannot close
                    // before every byte has been read.
                    s.getInputStream().read() // hold the socket open until the client closes
                }
            }
            RoConnection("127.0.0.1", server.localPort).use { c ->
                c.connect()
                // fixedLen takes exactly 3 bytes, without looking for a size word.
                assertArrayEquals(byteArrayOf(0x81.toByte(), 0, 3), c.readPacket(fixedLen = 3))
                // Without fixedLen, the length comes from bytes 2–3, so the whole 6-byte packet is
                // returned.
                assertArrayEquals(byteArrayOf(0x9A.toByte(), 1, 6, 0, 7, 8), c.readPacket())
                val err = runCatching { c.readPacket() }.exceptionOrNull()
                assertTrue(err is IllegalArgumentException && "id=8721" in err.message!!)
            }
            // join makes sure the peer thread is done before the server socket is closed.
            peer.join()
        }
    }

    @Test
    fun roStringDecodesKoreanPairsAndSingleBytes() {
        // "A", CP949 "가", 0x80 (euro), a lead byte whose trail is out of range, then NUL padding.
        val bytes = byteArrayOf(0x41, 0xB0.toByte(), 0xA1.toByte(), 0x80.toByte(), 0x81.toByte(), 0x20, 0, 0x42)
        // 0x81 followed by 0x20 cannot form a pair, so 0x81 maps to U+0081 and the space is read
        // on its own. Decoding stops at the NUL, so 0x42 is dropped.
        assertEquals("A\uAC00\u20AC\u0081 ", RoString.decode(bytes))
        // decodeFixed reads the 1 byte at offset 3.
        assertEquals("\u20AC", RoString.decodeFixed(bytes, 3, 1))
    }

    @Test
    fun mapPropertyPacketsDriveMapState() {
        fun p(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        // Opcode 0x099B with type 1 and a 4-byte flag of 34. That flag sets isPVPZone, isGVG and
        // showPVPCounter, but not isSiege or isPVP.
        val r2 = MapPropertyPackets.parseProperty(p(0x9B, 0x09, 1, 0, 34, 0, 0, 0))!!
        var state = MapState.DEFAULT.applyProperty(r2.type, r2.flag, r2.hasFlag)
        assertEquals(listOf(true, true, false, true, false), listOf(state.isPVPZone, state.isGVG, state.isSiege, state.showPVPCounter, state.isPVP))
        val siege = MapState.DEFAULT.applyProperty(MapProperty.AGITZONE, MapFlag.SIEGE, hasFlag = true)
        assertEquals(listOf(true, false), listOf(siege.isSiege, siege.isGVG))
        // The plain property packet has no flag, so the flag-derived states stay.
        val plain = MapPropertyPackets.parseProperty(p(0x99, 0x01, 3, 0))!!
        state = state.applyProperty(plain.type, plain.flag, plain.hasFlag)
        assertEquals(listOf(false, true, true), listOf(state.isPVPZone, state.isAgitZone, state.isGVG))
        // Opcode 0x01D6 with type 19 turns on isBattleField and keeps isAgitZone.
        state = state.applyType(MapPropertyPackets.parseMapType(p(0xD6, 0x01, 19, 0))!!)
        assertTrue(state.isBattleField && state.isAgitZone)
        // The same opcode without its 4 flag bytes is refused.
        assertNull(MapPropertyPackets.parseProperty(p(0x9B, 0x09, 1, 0)))
        // An id of four 0xFF bytes is read as unsigned into a Long.
        assertEquals(MapPropertyPackets.Ranking(0xFFFFFFFFL, 2, 9),
            MapPropertyPackets.parseRanking(p(0x9A, 0x01, 255, 255, 255, 255, 2, 0, 0, 0, 9, 0, 0, 0)))
    }

    @Test
    fun charactersSortBySlot() {
        fun c(id: Long, slot: Int) = CharacterInfo(id, "c$id", slot, 0, 1, "prontera")
        // Slots 2, 0, 1 sort to charIds 2, 3, 1.
        val sorted = listOf(c(1, 2), c(2, 0), c(3, 1)).sortedWith(SlotComparator())
        assertEquals(listOf(2L, 3L, 1L), sorted.map { it.charId })
    }

    @Test
    fun effectBitsGiveCartAndMount() {
        val live = MapLiveState(1, 2, "prontera", 0, 0, 0, "127.0.0.1", 5121)
        // Cart 2 in the option bits alone is a cart; a peco alone is not.
        assertTrue(live.copy(effectState = 0x0080).hasPushCart())
        assertFalse(live.copy(effectState = 0x0020).hasPushCart())
        assertTrue(live.copy(cartType = 3).hasPushCart())
        // Job 7 with 0x0020 displays as 13, and 4054 with 0x80000 as 4080. Bit 0x0008 leaves job 7
        // unchanged.
        assertEquals(13, MountTable.displayJob(7, 0x0020))
        assertEquals(4080, MountTable.displayJob(4054, 0x80000))
        assertEquals(7, MountTable.displayJob(7, 0x0008))
    }

    @Test
    fun onlyMonstersAreAutoTargets() {
        fun a(id: Long, type: Int, job: Int, x: Int) = MapActor(id, type, job, x, 0)
        val actors = listOf(
            a(1, ActorObjectType.NPC, 1002, 1), a(2, ActorObjectType.PC, 4001, 1),
            a(3, ActorObjectType.UNKNOWN, 1002, 3), a(4, ActorObjectType.MOB, 20001, 5),
        )
        // The NPC and the PC are nearer; an untyped actor with a monster job counts.
        assertEquals(3L, BattleTargetResolver.resolveAttackTarget(actors, 0, 0, 0L)!!.id)
        // With only the typed MOB left, job 20001 still qualifies.
        assertEquals(4L, BattleTargetResolver.resolveAttackTarget(actors.drop(3), 0, 0, 0L)!!.id)
    }
}
