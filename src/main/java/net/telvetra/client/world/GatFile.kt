package net.telvetra.client.world

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A map's ground altitude table (.gat): its size in cells and each cell's type. The layout is
 * `"GRAT", u8 major, u8 minor, i32 width, i32 height`, then width × height cells of 20 bytes
 * (four f32 corner heights, i32 type), row by row from y = 0.
 */
class GatFile(val width: Int, val height: Int, private val types: IntArray) {

    /** Types 0 (ground) and 3 (walkable water) can be walked; cells off the map cannot. */
    fun isWalkable(x: Int, y: Int): Boolean {
        if (x !in 0 until width || y !in 0 until height) return false
        val t = types[y * width + x]
        return t == 0 || t == 3
    }

    companion object {
        private const val HEADER = 14
        private const val CELL = 20

        fun parse(bytes: ByteArray): GatFile {
            require(bytes.size >= HEADER && String(bytes, 0, 4, Charsets.US_ASCII) == "GRAT") {
                "not a GAT file"
            }
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            b.position(6) // magic and the two version bytes
            val width = b.getInt()
            val height = b.getInt()
            // A short file throws IndexOutOfBoundsException here rather than giving a partial map.
            val types = IntArray(width * height) { i -> b.getInt(HEADER + i * CELL + 16) }
            return GatFile(width, height, types)
        }
    }
}
