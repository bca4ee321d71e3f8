/*
 * Decodes map-related server packets from raw byte arrays. Each parser first checks the minimum
 * length, then reads the u16 packet id, and returns null if the array is too short or the id
 * belongs to another packet. Results come back as a Property, a bare map type int or a Ranking,
 * and MapState applies the first two.
 */
package net.telvetra.client.net

object MapPropertyPackets {
    const val ZC_NOTIFY_MAPPROPERTY = 0x0199 // type:u16
    const val ZC_MAPPROPERTY_R2 = 0x099B // type:u16, flag:i32
    const val ZC_NOTIFY_MAPPROPERTY2 = 0x01D6 // type:u16
    const val ZC_NOTIFY_RANKING = 0x019A // aid:u32, ranking:i32, total:i32

    fun parseProperty(packet: ByteArray): Property? {
        if (packet.size < 4) return null
        val buffer = PacketBuffer.wrap(packet)
        val id = buffer.readU16()
        // Masking with 0xffff keeps the type in 0..65535, so a raw 0xFFFF reads as 65535, never
        // negative.
        val type = buffer.readI16().toInt() and 0xffff
        return when (id) {
            ZC_NOTIFY_MAPPROPERTY -> Property(type = type, flag = 0, hasFlag = false)
            ZC_MAPPROPERTY_R2 -> {
                // The i32 flag needs four more bytes, so a 6-byte R2 packet yields null.
                if (packet.size < 8) return null
                Property(type = type, flag = buffer.readI32(), hasFlag = true)
            }
            else -> null
        }
    }

    fun parseMapType(packet: ByteArray): Int? {
        if (packet.size < 4) return null
        val buffer = PacketBuffer.wrap(packet)
        if (buffer.readU16() != ZC_NOTIFY_MAPPROPERTY2) return null
        return buffer.readI16().toInt() and 0xffff
    }

    fun parseRanking(packet: ByteArray): Ranking? {
        if (packet.size < 14) return null
        val buffer = PacketBuffer.wrap(packet)
        if (buffer.readU16() != ZC_NOTIFY_RANKING) return null
        return Ranking(
            aid = buffer.readU32(),
            ranking = buffer.readI32(),
            total = buffer.readI32(),
        )
    }

    data class Property(
        val type: Int,
        val flag: Int,
        val hasFlag: Boolean,
    )

    data class Ranking(
        val aid: Long,
        val ranking: Int,
        val total: Int,
    )
}
