package net.telvetra.client.net

/**
 * HP / SP recovery ticks pushed by the map server.
 *
 *   ZC_RECOVERY  (317)
 *     [0-1] id 0x013D
 *     [2-3] u16 type   — 5 = HP (also 0 = HP), 7 = SP (also 1 = SP)
 *     [4-5] s16 amount — the gained amount this tick
 *
 *   ZC_RECOVERY2 (2599, at least 8 bytes)
 *     [0-1] id 0x0A27
 *     [2-3] u16 type   — 5/7 (and accept 0/1 for HP/SP)
 *     [4-7] i32 amount — the gained amount this tick
 */
object RecoveryPackets {
    const val ZC_RECOVERY = 0x013D   // 317
    const val ZC_RECOVERY2 = 0x0A27  // 2599

    /** HP/SP recovery types */
    const val SP_HP = 5
    const val SP_SP = 7

    /** A recovery tick: [type] is HP (5) or SP (7); [amount] is the gained value */
    data class Recovery(val type: Int, val amount: Int) {
        /**
         * 0 and 1 count as HP and SP alongside 5 and 7. Any other type leaves both flags false.
         */
        val isHp: Boolean get() = type == SP_HP || type == 0
        val isSp: Boolean get() = type == SP_SP || type == 1
    }

    /**
     * Parse either recovery packet, or null for anything else. The amount is
     * read as signed i32 for ZC_RECOVERY2 and signed s16 for ZC_RECOVERY.
     */
    fun parse(packet: ByteArray): Recovery? {
        // Six bytes is all ZC_RECOVERY needs. ZC_RECOVERY2 is checked again below because its
        // amount is 4 bytes.
        if (packet.size < 6) return null
        val r = PacketBuffer.wrap(packet)
        return when (r.readU16()) {
            // The s16 is sign-extended, so a raw 0xFFFF gives an amount of -1.
            ZC_RECOVERY -> Recovery(type = r.readU16(), amount = r.readI16().toInt())
            ZC_RECOVERY2 -> {
                if (packet.size < 8) return null
                Recovery(type = r.readU16(), amount = r.readI32())
            }
            else -> null
        }
    }
}
