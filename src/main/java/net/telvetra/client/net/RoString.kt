package net.telvetra.client.net

import net.telvetra.client.world.RoReader

/**
 * Decoder for the fixed-width, possibly multi-byte strings sent by a RO server.
 *
 * Two-byte sequences that form a valid CP949 character are decoded as CP949.
 * Every other byte is decoded on its own: ASCII maps to itself and high bytes
 * go through Windows-1252.
 */
object RoString {

    private const val REPLACEMENT = '\uFFFD'

    /**
     * Decode [bytes] from [start] (inclusive) to [end] (exclusive), stopping
     * at the first NUL inside the window.
     */
    fun decode(bytes: ByteArray, start: Int = 0, end: Int = bytes.size): String {
        // A negative end leaves the window empty and returns ""; a start past the end does the
        // same.
        val safeEnd = end.coerceAtMost(bytes.size)
        val safeStart = start.coerceAtLeast(0).coerceAtMost(safeEnd)
        var lenEnd = safeEnd
        // Fixed-width fields are NUL-padded, so the first zero byte ends the text and later bytes
        // are never decoded.
        for (i in safeStart until safeEnd) if (bytes[i] == 0.toByte()) { lenEnd = i; break }
        if (safeStart >= lenEnd) return ""

        val sb = StringBuilder(lenEnd - safeStart)
        var i = safeStart
        while (i < lenEnd) {
            val b0 = bytes[i]
            val u0 = b0.toInt() and 0xFF
            // CP949 lead byte range is 0x81..0xFE, trail byte range 0x41..0xFE.
            if (u0 in 0x81..0xFE && i + 1 < lenEnd) {
                // The i + 1 < lenEnd check keeps the trail byte inside the NUL-bounded window; a
                // lead byte in the last position takes the single-byte path.
                val u1 = bytes[i + 1].toInt() and 0xFF
                if (u1 in 0x41..0xFE) {
                    val seq = byteArrayOf(b0, bytes[i + 1])
                    val decoded = String(seq, RoReader.CP949)
                    // The pair is decoded alone, so an unmapped pair shows up as U+FFFD at index 0
                    // and is rejected here.
                    if (decoded.isNotEmpty() && decoded[0] != REPLACEMENT) {
                        sb.append(decoded)
                        i += 2
                        continue
                    }
                    // CP949 didn't recognize the pair; emit just the lead
                    // byte as Windows-1252 rather than the U+FFFD marker.
                }
            }
            // Single-byte path: ASCII (<0x80) maps to itself; high bytes go
            // through Windows-1252.
            if (u0 < 0x80) sb.append(u0.toChar())
            else sb.append(windows1252(u0))
            // After a rejected pair only the lead byte is consumed, so the trail byte is examined
            // next, possibly as a new lead byte.
            i += 1
        }
        return sb.toString()
    }

    /**
     * Length-bounded decode for fixed-width struct fields. Reads at most
     * [len] bytes starting at [offset] and decodes as [decode] does.
     */
    fun decodeFixed(bytes: ByteArray, offset: Int, len: Int): String =
        decode(bytes, offset, offset + len)

    /**
     * Single-byte Windows-1252 mapping. Windows-1252 differs from ISO-8859-1
     * in `0x80..0x9F`, where it has printable quotes, dashes and accented
     * letters instead of C1 controls; unmapped bytes fall back to their
     * ISO-8859-1 value.
     */
    private fun windows1252(b: Int): Char = when (b) {
        // 0x81, 0x8D, 0x8F, 0x90 and 0x9D have no entry and fall to else, giving the C1 control of
        // the same value; 0xA0..0xFF also keep their value.
        0x80 -> '\u20AC'  // EURO SIGN
        0x82 -> '\u201A'  // SINGLE LOW-9 QUOTATION MARK
        0x83 -> '\u0192'  // LATIN SMALL LETTER F WITH HOOK
        0x84 -> '\u201E'  // DOUBLE LOW-9 QUOTATION MARK
        0x85 -> '\u2026'  // HORIZONTAL ELLIPSIS
        0x86 -> '\u2020'  // DAGGER
        0x87 -> '\u2021'  // DOUBLE DAGGER
        0x88 -> '\u02C6'  // MODIFIER LETTER CIRCUMFLEX ACCENT
        0x89 -> '\u2030'  // PER MILLE SIGN
        0x8A -> '\u0160'  // LATIN CAPITAL LETTER S WITH CARON
        0x8B -> '\u2039'  // SINGLE LEFT-POINTING ANGLE QUOTATION MARK
        0x8C -> '\u0152'  // LATIN CAPITAL LIGATURE OE
        0x8E -> '\u017D'  // LATIN CAPITAL LETTER Z WITH CARON
        0x91 -> '\u2018'  // LEFT SINGLE QUOTATION MARK
        0x92 -> '\u2019'  // RIGHT SINGLE QUOTATION MARK
        0x93 -> '\u201C'  // LEFT DOUBLE QUOTATION MARK
        0x94 -> '\u201D'  // RIGHT DOUBLE QUOTATION MARK
        0x95 -> '\u2022'  // BULLET
        0x96 -> '\u2013'  // EN DASH
        0x97 -> '\u2014'  // EM DASH
        0x98 -> '\u02DC'  // SMALL TILDE
        0x99 -> '\u2122'  // TRADE MARK SIGN
        0x9A -> '\u0161'  // LATIN SMALL LETTER S WITH CARON
        0x9B -> '\u203A'  // SINGLE RIGHT-POINTING ANGLE QUOTATION MARK
        0x9C -> '\u0153'  // LATIN SMALL LIGATURE OE
        0x9E -> '\u017E'  // LATIN SMALL LETTER Z WITH CARON
        0x9F -> '\u0178'  // LATIN CAPITAL LETTER Y WITH DIAERESIS
        else -> b.toChar()
    }
}
