package net.telvetra.client.world

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A GAT file: magic, version, size, then per cell four heights and the cell type. */
internal fun gatBytes(width: Int, height: Int, types: IntArray, magic: String = "GRAT"): ByteArray {
    val b = ByteBuffer.allocate(14 + 20 * types.size).order(ByteOrder.LITTLE_ENDIAN)
    b.put(magic.toByteArray()).put(1).put(2).putInt(width).putInt(height)
    for (t in types) b.putFloat(1f).putFloat(2f).putFloat(3f).putFloat(4f).putInt(t)
    return b.array()
}
