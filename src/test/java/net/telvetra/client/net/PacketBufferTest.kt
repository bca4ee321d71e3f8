/*
 * Checks that PacketBuffer writes little-endian values and reads the same values back. Also checks
 * that readFixedString always uses up its whole field.
 */
package net.telvetra.client.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PacketBufferTest {

    @Test
    fun writesLittleEndianAndReadsBack() {
        // The writes total 2+1+4+4+2 = 13 bytes, leaving 4 of the 17 unused.
        val w = PacketBuffer.allocate(17)
        w.writeU16(0x0102)
        w.writeU8(0xFF)
        w.writeI32(-2)
        w.writeU32(0xFFFFFFFEL)
        w.writeU16(0xFFFF)
        // Only the bytes up to the cursor: 13 of the 17 allocated.
        assertEquals(13, w.asByteArray().size)
        assertEquals(17, w.array().size)
        // 0x0102 is written as 02 01, 0xFF as -1, and -2 as FE FF FF FF.
        assertArrayEquals(byteArrayOf(0x02, 0x01, -1, -2, -1, -1, -1), w.array().copyOf(7))

        val r = PacketBuffer.wrap(w.array())
        assertEquals(0x0102, r.readU16())
        assertEquals(0xFF, r.readU8())
        assertEquals(-2, r.readI32())
        assertEquals(0xFFFFFFFEL, r.readU32())
        // The same two bytes, unsigned and signed.
        assertEquals(0xFFFF, PacketBuffer.wrap(w.array()).apply { skip(11) }.readU16())
        // r is already at byte 11 here. After 2 more bytes plus skip(2) it is at 15, which leaves
        // 2 of the 17.
        assertEquals(-1, r.readI16().toInt())
        r.skip(2)
        assertEquals(2, r.remaining)
    }

    @Test
    fun fixedStringStopsAtNulAndConsumesTheField() {
        val bytes = "Ab\u0000xy".toByteArray(Charsets.ISO_8859_1) + byteArrayOf(7)
        val r = PacketBuffer.wrap(bytes)
        // The NUL ends the string, but all 5 bytes are used, so the next read gets the 7.
        assertEquals("Ab", r.readFixedString(5, Charsets.ISO_8859_1))
        assertEquals(7, r.readU8())
        // A field with no NUL uses all its bytes.
        assertEquals("Ab", PacketBuffer.wrap(bytes).readFixedString(2, Charsets.ISO_8859_1))
    }
}
