package net.telvetra.client.world

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapWorldTest {

    private fun gat(width: Int, height: Int, types: IntArray, magic: String = "GRAT"): ByteArray {
        val b = ByteBuffer.allocate(14 + 20 * types.size).order(ByteOrder.LITTLE_ENDIAN)
        b.put(magic.toByteArray()).put(1).put(2).putInt(width).putInt(height)
        for (t in types) b.putFloat(1f).putFloat(2f).putFloat(3f).putFloat(4f).putInt(t)
        return b.array()
    }

    @Test
    fun parsesSizeAndCellTypes() {
        // Row y = 0: ground, blocked, walkable water; row y = 1: cliff, ground, water.
        val world = MapWorld.parse("prt_fild08.gat", gat(3, 2, intArrayOf(0, 1, 3, 5, 0, 2)))
        assertEquals("prt_fild08.gat", world.mapName)
        assertEquals(3, world.gat.width)
        assertEquals(2, world.gat.height)
        assertEquals(15f, world.worldWidth, 0f)
        assertEquals(10f, world.worldDepth, 0f)
        val walkable = (0 until 2).flatMap { y -> (0 until 3).map { x -> world.gat.isWalkable(x, y) } }
        assertEquals(listOf(true, false, true, false, true, false), walkable)
        assertFalse(world.gat.isWalkable(3, 0))
        assertFalse(world.gat.isWalkable(0, -1))
    }

    @Test
    fun rejectsOtherFiles() {
        assertTrue(runCatching { MapWorld.parse("x", gat(1, 1, intArrayOf(0), magic = "GRSW")) }
            .exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { MapWorld.parse("x", gat(2, 2, intArrayOf(0))) }.isFailure)
    }
}
