/*
 * Tests MapPathFinder on a few NaviLink warps among prontera, prt_fild08, prt_church and izlude.
 * findPathBetweenMaps returns hops naming a map, the cell to walk to and the warp id taken there;
 * the last hop holds the target cell and a null warp, and null means no route. With no extra
 * arguments the Kafra warp of type 202 is not used and routes are compared by hop count; warpTypes
 * admits more types and linkDistances switches to walking distance. buildGuidanceSteps turns a
 * route into walk and service-exit steps using the same links.
 */
package net.telvetra.client.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MapPathFinderTest {
    private val toField = NaviLink("prontera", 1, 200, "", 150, 20, "prt_fild08", 170, 370)
    private val fieldToIzlude = NaviLink("prt_fild08", 2, 200, "", 172, 360, "izlude", 50, 50)
    private val kafra = NaviLink("prontera", 3, 202, "Kafra", 100, 100, "izlude", 60, 60)
    private val toChurch = NaviLink("prontera", 4, 200, "", 10, 10, "prt_church", 100, 100)
    private val churchToIzlude = NaviLink("prt_church", 5, 200, "", 100, 90, "izlude", 40, 40)
    private val farToIzlude = NaviLink("prontera", 6, 200, "", 10, 390, "izlude", 50, 50)

    @Test
    fun routesByHopsWithinAllowedWarpTypes() {
        val links = listOf(toField, fieldToIzlude, kafra, toChurch, churchToIzlude)
        // Prontera.rsw matches links on prontera; the route takes field warps 1 then 2, as the
        // Kafra warp is outside the default types and prt_church is barred between these towns.
        assertEquals(
            listOf(NaviRouteHop("prontera", 150, 20, 1), NaviRouteHop("prt_fild08", 172, 360, 2), NaviRouteHop("izlude", 55, 55, null)),
            MapPathFinder.findPathBetweenMaps(links, "Prontera.rsw", 150, 22, "izlude", 55, 55),
        )
        // allowed(true, false) gives the five types 200 to 204.
        assertEquals(setOf(200, 201, 202, 203, 204), NaviWarpTypes.allowed(includeServices = true, includePlane = false))
        // With type 202 admitted, the one-hop Kafra warp beats the two-hop field route.
        assertEquals(
            listOf(NaviRouteHop("prontera", 100, 100, 3), NaviRouteHop("izlude", 55, 55, null)),
            MapPathFinder.findPathBetweenMaps(links, "prontera", 150, 22, "izlude", 55, 55, warpTypes = NaviWarpTypes.allowed(true, false)),
        )
        // prontera_a counts as prontera, so the route is a single walk to (5, 6) with no warp.
        assertEquals(listOf(NaviRouteHop("prontera", 5, 6, null)), MapPathFinder.findPathBetweenMaps(links, "prontera", 1, 1, "prontera_a", 5, 6))
        // The indoor church is no way through, so without the field the town is cut off.
        assertNull(MapPathFinder.findPathBetweenMaps(listOf(toChurch, churchToIzlude), "prontera", 10, 12, "izlude", 55, 55))
        assertTrue(MapPathFinder.isForbiddenIntermediate("prt_church", "prontera", "izlude"))
        assertFalse(MapPathFinder.isForbiddenIntermediate("prt_castle", "prontera", "izlude"))
        // prt_castle is an indoor shortcut map yet not barred as a way between these two towns.
        assertTrue(MapPathFinder.isIndoorShortcutMap("prt_castle"))
        assertFalse(MapPathFinder.isIndoorShortcutMap("prt_fild08"))
    }

    @Test
    fun distanceGraphPrefersShortWalkOverFewerWarps() {
        val links = listOf(toField, fieldToIzlude, farToIzlude)
        // Warp 1's peer entry reaches warp 2 at distance 12, so walking 150,22 to 150,20 and on
        // through the field costs less than reaching warp 6 at (10, 390).
        val distances = mapOf(1L to listOf(NaviDistPeer(NaviDistPeer.Kind.E, 2, 12)))
        assertEquals(
            listOf(1L, 2L, null),
            MapPathFinder.findPathBetweenMaps(links, "prontera", 150, 22, "izlude", 55, 55, linkDistances = distances)?.map { it.warpId },
        )
        // Counting hops alone takes the single far warp.
        assertEquals(
            listOf(6L, null),
            MapPathFinder.findPathBetweenMaps(links, "prontera", 150, 22, "izlude", 55, 55)?.map { it.warpId },
        )
    }

    @Test
    fun guidanceAddsServiceExitAfterTalkToWarp() {
        // Via Kafra warp 3: walk from the start to the NPC, a SERVICE_EXIT step from (100, 100) to
        // the warp's izlude cell (60, 60), then walk to the target.
        val route = listOf(NaviRouteHop("prontera", 100, 100, 3), NaviRouteHop("izlude", 55, 55, null))
        assertEquals(
            listOf(
                NaviGuidanceStep("prontera", 150, 22, 100, 100, NaviGuidanceStep.Kind.WALK, 3, 202, "Kafra", "izlude"),
                NaviGuidanceStep("prontera", 100, 100, 60, 60, NaviGuidanceStep.Kind.SERVICE_EXIT, 3, 202, "Kafra", "izlude"),
                NaviGuidanceStep("izlude", 60, 60, 55, 55, NaviGuidanceStep.Kind.WALK, null, null, null, null),
            ),
            MapPathFinder.buildGuidanceSteps(listOf(kafra), "prontera", 150, 22, route),
        )
    }
}
