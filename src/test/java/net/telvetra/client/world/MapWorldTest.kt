/*
 * Feeds GAT bytes from gatBytes to MapWorld.parse and checks the map name, grid size, world extent
 * and walkable cells, and that a wrong magic or data too short for the grid is rejected.
 */
package net.telvetra.client.world

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapWorldTest {

    @Test
    fun parsesSizeAndCellTypes() {
        // Row y = 0: ground, blocked, walkable water; row y = 1: cliff, ground, water.
        val world = MapWorld.parse("prt_fild08.gat", gatBytes(3, 2, intArrayOf(0, 1, 3, 5, 0, 2)))
        assertEquals("prt_fild08.gat", world.mapName)
        assertEquals(3, world.gat.width)
        assertEquals(2, world.gat.height)
        // Each cell spans 5 world units: 3 cells give 15 and 2 cells give 10.
        assertEquals(15f, world.worldWidth, 0f)
        assertEquals(10f, world.worldDepth, 0f)
        val walkable = (0 until 2).flatMap { y -> (0 until 3).map { x -> world.gat.isWalkable(x, y) } }
        // Types 0 and 3 are walkable, while 1, 5 and 2 are not.
        assertEquals(listOf(true, false, true, false, true, false), walkable)
        // Cells outside the grid, on either side, read as not walkable.
        assertFalse(world.gat.isWalkable(3, 0))
        assertFalse(world.gat.isWalkable(0, -1))
    }

    @Test
    fun rejectsOtherFiles() {
        assertTrue(runCatching { MapWorld.parse("x", gatBytes(1, 1, intArrayOf(0), magic = "GRSW")) }
            .exceptionOrNull() is IllegalArgumentException)
        // The header claims 2x2 but only one cell follows, so parsing fails.
        assertTrue(runCatching { MapWorld.parse("x", gatBytes(2, 2, intArrayOf(0))) }.isFailure)
    }
}
