/*
 * Finds a route between two maps over a list of warp links and turns a chosen route into guidance
 * steps. findPathBetweenMaps normalizes both map names and returns a one-hop route when start and
 * end already match. Otherwise it first tries a Dijkstra search over warp ids, weighted by walk
 * costs, when precomputed peer distances are given, and falls back to a search over map names that
 * minimises the number of warps. Both searches drop links whose type is outside warpTypes and
 * links that touch forbidden intermediate maps. Both also narrow which doors may land in an indoor
 * destination when one neighbouring map has several doors into it. A route lists each warp's
 * source map and cell and ends with the target cell and a null warp, which is the shape
 * buildGuidanceSteps walks while tracking the player's position.
 */
package net.telvetra.client.data

import kotlin.math.abs
import kotlin.math.sqrt

object MapPathFinder {
    /**
     * Added to an edge's cost when its warp changes map, so one map change weighs like 100 cells
     * of walking; warps that stay on the same map add nothing.
     */
    private const val WARP_PENALTY = 100.0
    /**
     * Negative sentinel node ids for the distance search; warp ids are the other nodes, so a real
     * warp id of -1 or -2 would collide with these.
     */
    private const val NODE_START = -1L
    private const val NODE_END = -2L
    /**
     * Radius around avoidReturnNear within which same-map warps landing on the start map are
     * refused.
     */
    private const val SAME_MAP_RETURN_CELLS = 8
    /** Warps within this many cells of the start position seed the search. */
    private const val ARRIVAL_SEED_CELLS = 3
    /** Same-room walk limit on maze maps. */
    private const val MAZE_SAME_ROOM_CELLS = 25
    /** Maximum cell distance for pairwise warp-to-warp walks on maze maps. */
    private const val MAZE_SYNTHETIC_CELLS = 8

    /** Same-room walk limit on indoor maps other than mazes. */
    private const val INDOOR_SAME_ROOM_CELLS = 40

    /** Extra cells allowed beyond the nearest door arrival when several doors lead into the target room. */
    private const val INDOOR_NEAREST_DOOR_SLACK = 5

    /**
     * Matches names ending in "_in" plus digits, such as "x_in02"; a bare "_in" ending is tested
     * separately in isTownInteriorMap.
     */
    private val INDOOR_SUFFIX_DIGITS = Regex("_in\\d+$")

    /** Guild castle maps (names ending in `_casNN`). */
    private val GUILD_CASTLE_SUFFIX = Regex("_cas\\d+$")

    /**
     * Largest axis gap, so (3,4) to (10,6) gives max(7,2) = 7; all cell limits use this, while
     * edge costs use straight-line distance.
     */
    private fun cellChebyshev(ax: Int, ay: Int, bx: Int, by: Int): Int =
        abs(ax - bx).coerceAtLeast(abs(ay - by))

    /**
     * Mazes get 25 cells and every other map 40; callers also apply this to maps that are not
     * indoor.
     */
    private fun sameRoomLimit(mapRaw: String): Int =
        if (isMazeShortcutMap(mapRaw)) MAZE_SAME_ROOM_CELLS else INDOOR_SAME_ROOM_CELLS

    /**
     * An empty normalized name is never an interior; otherwise the name must end in "_in" or "_in"
     * followed by digits.
     */
    fun isTownInteriorMap(mapRaw: String): Boolean {
        val map = NavigationRepository.normalizeMap(mapRaw)
        if (map.isEmpty()) return false
        return map.endsWith("_in") || INDOOR_SUFFIX_DIGITS.containsMatchIn(map)
    }

    /**
     * An empty name becomes null through takeIf, and null == true is false, so empty names are not
     * castles.
     */
    fun isGuildCastleMap(mapRaw: String): Boolean =
        NavigationRepository.normalizeMap(mapRaw).takeIf { it.isNotEmpty() }
            ?.let { GUILD_CASTLE_SUFFIX.containsMatchIn(it) } == true

    /**
     * Plain substring tests on the normalized name: "_maze" anywhere, a "maze" prefix, or
     * "labyrinth" anywhere.
     */
    fun isMazeShortcutMap(mapRaw: String): Boolean {
        val map = NavigationRepository.normalizeMap(mapRaw)
        if (map.isEmpty()) return false
        return map.contains("_maze") || map.startsWith("maze") || map.contains("labyrinth")
    }

    /** Town interior, guild castle, maze or other indoor map; walks on it are held to same-room limits. */
    fun isIndoorShortcutMap(mapRaw: String): Boolean {
        // The suffix rules are checked before the IndoorRswTable lookup, which is reached only
        // when all three return false.
        val map = NavigationRepository.normalizeMap(mapRaw)
        if (map.isEmpty()) return false
        return isTownInteriorMap(map) || isGuildCastleMap(map) || isMazeShortcutMap(map) ||
            IndoorRswTable.isIndoor(map)
    }

    /**
     * Start and end maps are never forbidden, and startMap and endMap are compared as given, so
     * callers pass normalized names. A maze is forbidden only when neither endpoint is a maze,
     * which lets a route already in a maze cross other maze maps. Town interiors and guild castles
     * are always forbidden. Other table-indoor maps are forbidden unless the name ends in
     * "_castle".
     */
    fun isForbiddenIntermediate(
        mapRaw: String,
        startMap: String,
        endMap: String,
    ): Boolean {
        val map = NavigationRepository.normalizeMap(mapRaw)
        if (map.isEmpty() || map == startMap || map == endMap) return false
        if (isMazeShortcutMap(map)) {
            return !isMazeShortcutMap(startMap) && !isMazeShortcutMap(endMap)
        }
        if (isTownInteriorMap(map) || isGuildCastleMap(map)) return true
        val castleInterior = map.endsWith("_castle")
        return IndoorRswTable.isIndoor(map) && !castleInterior
    }

    /** `warpTypes` limits which warp types the route may use. */
    fun findPathBetweenMaps(
        links: List<NaviLink>,
        startMapRaw: String,
        startX: Int,
        startY: Int,
        endMapRaw: String,
        endX: Int,
        endY: Int,
        warpTypes: Set<Int> = NaviWarpTypes.WALK,
        linkDistances: Map<Long, List<NaviDistPeer>> = emptyMap(),
        avoidDestMaps: Set<String> = emptySet(),
        avoidReturnNear: Pair<Int, Int>? = null,
        preferredEndWarpIds: Set<Long> = emptySet(),
    ): List<NaviRouteHop>? {
        // Both endpoints are normalized once, and later checks compare these values directly with
        // the map names stored on links.
        val startMap = NavigationRepository.normalizeMap(startMapRaw)
        val endMap = NavigationRepository.normalizeMap(endMapRaw)
        if (startMap.isEmpty() || endMap.isEmpty()) return null
        // Already on the target map: the route is only the target cell with no warp, even when
        // links is empty.
        if (startMap == endMap) return listOf(NaviRouteHop(endMap, endX, endY, null))
        if (links.isEmpty()) return null
        // Avoided maps are normalized, empty names are dropped, and endMap is removed, so the
        // destination itself can never be avoided.
        val avoidMaps = avoidDestMaps
            .mapNotNull { NavigationRepository.normalizeMap(it).takeIf { m -> m.isNotEmpty() && m != endMap } }
            .toSet()

        // The distance result is kept only if its first hop lies on the start map; a null or
        // mismatched result falls through to the hop search, which ignores avoidReturnNear.
        if (linkDistances.isNotEmpty()) {
            findPathWithDistances(
                links,
                linkDistances,
                startMap,
                startX,
                startY,
                endMap,
                endX,
                endY,
                warpTypes,
                avoidMaps,
                avoidReturnNear,
                preferredEndWarpIds,
            )?.takeIf { routeStartsOnMap(it, links, startMap) }?.let { return it }
        }
        return findPathByHops(
            links,
            startMap,
            startX,
            startY,
            endMap,
            endX,
            endY,
            warpTypes,
            avoidMaps,
            preferredEndWarpIds,
        )
    }

    /**
     * With a warp on the first hop, the first link carrying that id decides the source map;
     * without one, the hop's own map is compared. An empty route fails.
     */
    private fun routeStartsOnMap(route: List<NaviRouteHop>, links: List<NaviLink>, startMap: String): Boolean {
        val first = route.firstOrNull() ?: return false
        val firstWarp = first.warpId
        if (firstWarp != null) {
            val link = links.firstOrNull { it.warpId == firstWarp } ?: return false
            return NavigationRepository.normalizeMap(link.srcMap) == startMap
        }
        return NavigationRepository.normalizeMap(first.map) == startMap
    }

    /**
     * A link is usable only when neither its source map nor its destination map is a forbidden
     * intermediate.
     */
    private fun linkAllowedForRoute(
        link: NaviLink,
        startMap: String,
        endMap: String,
    ): Boolean =
        !isForbiddenIntermediate(link.srcMap, startMap, endMap) &&
            !isForbiddenIntermediate(link.destMap, startMap, endMap)

    /**
     * Each node is a warp id and stands for the player at that warp's source cell with the warp
     * not yet taken. Edges are either walks on one map or "take this warp, then walk". The
     * shortest-cost path from NODE_START to NODE_END, with fewer warps breaking ties, gives the
     * ordered warps of the route.
     */
    private fun findPathWithDistances(
        links: List<NaviLink>,
        linkDistances: Map<Long, List<NaviDistPeer>>,
        startMap: String,
        startX: Int,
        startY: Int,
        endMap: String,
        endX: Int,
        endY: Int,
        warpTypes: Set<Int>,
        avoidDestMaps: Set<String>,
        avoidReturnNear: Pair<Int, Int>?,
        preferredEndWarpIds: Set<Long>,
    ): List<NaviRouteHop>? {
        // An edge with a non-null tookWarp counts as one hop in the tie-break.
        data class Edge(
            val to: Long,
            val cost: Double,
            /** Warp traversed along this edge; null for a plain walk. */
            val tookWarp: Long?,
        )

        // Back-pointer used to rebuild the path from NODE_END.
        data class Prev(
            val from: Long,
            val tookWarp: Long?,
        )

        // Index of usable warps by id, filtered by type and forbidden maps; avoided destinations
        // are filtered later, and a repeated id keeps the last link.
        val linksById = HashMap<Long, NaviLink>(links.size)
        for (link in links) {
            if (link.warpType !in warpTypes) continue
            if (!linkAllowedForRoute(link, startMap, endMap)) continue
            linksById[link.warpId] = link
        }
        if (linksById.isEmpty()) return null

        // Counts, per source map, the warps entering endMap from another map; two doors from one
        // map into the end room give that map a count of 2.
        val arrivalCountsByMap = HashMap<String, Int>()
        linksById.values.forEach { link ->
            if (link.destMap == endMap && link.srcMap != endMap) {
                arrivalCountsByMap[link.srcMap] = (arrivalCountsByMap[link.srcMap] ?: 0) + 1
            }
        }
        // Nearest landing distance to the target among doors from multi-door source maps, computed
        // only for indoor ends without preferred warps. Doors landing 3 and 12 cells away give 3,
        // so the later limit of 3 + 5 = 8 rejects the 12-cell door. Int.MAX_VALUE means no such
        // door.
        val nearestDoorCells = if (preferredEndWarpIds.isEmpty() && isIndoorShortcutMap(endMap)) {
            linksById.values
                .filter { it.destMap == endMap && it.srcMap != endMap }
                .filter { (arrivalCountsByMap[it.srcMap] ?: 0) > 1 }
                .minOfOrNull { cellChebyshev(it.destX, it.destY, endX, endY) }
                ?: Int.MAX_VALUE
        } else {
            Int.MAX_VALUE
        }
        val adjacency = HashMap<Long, MutableList<Edge>>()

        // Only warps entering an indoor endMap from a source map with several doors are
        // restricted; every other warp passes. Preferred warp ids, when given, decide alone.
        fun isValidOutdoorArrival(link: NaviLink): Boolean {
            if (link.destMap != endMap || link.srcMap == endMap) return true
            if (!isIndoorShortcutMap(endMap)) return true
            val hasMultipleDoors = (arrivalCountsByMap[link.srcMap] ?: 0) > 1
            if (!hasMultipleDoors) return true
            if (preferredEndWarpIds.isNotEmpty()) return link.warpId in preferredEndWarpIds
            val arrivalCell = cellChebyshev(link.destX, link.destY, endX, endY)
            val maxCells = if (nearestDoorCells < Int.MAX_VALUE) {
                nearestDoorCells + INDOOR_NEAREST_DOOR_SLACK
            } else {
                sameRoomLimit(endMap)
            }
            // Both caps apply, so a nearest door at 38 cells allows 43 by slack but is still held
            // to the 40-cell room limit.
            if (arrivalCell > maxCells) return false
            if (arrivalCell > sameRoomLimit(endMap)) return false
            return true
        }

        // Every edge passes through here. Negative, infinite or NaN costs are dropped, and warp
        // edges are also dropped for unknown warps, avoided or forbidden destinations, rejected
        // end-room doors, and same-map returns near avoidReturnNear.
        fun addEdge(
            from: Long,
            to: Long,
            cost: Double,
            tookWarp: Long?,
        ) {
            if (cost < 0 || cost.isInfinite() || cost.isNaN()) return
            var edgeCost = cost
            if (tookWarp != null) {
                val link = linksById[tookWarp] ?: return
                if (link.destMap in avoidDestMaps) return
                if (isForbiddenIntermediate(link.destMap, startMap, endMap)) return
                if (!isValidOutdoorArrival(link)) {
                    return
                }
                // A same-map warp on the start map is refused when it lands within 8 cells of
                // avoidReturnNear, such as at (12,10) against (15,14), a gap of 4.
                if (avoidReturnNear != null &&
                    link.srcMap == link.destMap &&
                    link.destMap == startMap &&
                    cellChebyshev(link.destX, link.destY, avoidReturnNear.first, avoidReturnNear.second) <=
                    SAME_MAP_RETURN_CELLS
                ) {
                    return
                }
                if (link.srcMap != link.destMap) edgeCost += WARP_PENALTY
            }
            adjacency.getOrPut(from) { mutableListOf() }.add(Edge(to, edgeCost, tookWarp))
        }

        // Start candidates are collected in tiers: peers of warps just arrived through, then warps
        // within 3 cells, then a wider fallback when both are empty.
        val startWarpIds = mutableSetOf<Long>()
        // Warps landing within 3 cells of the start position; their precomputed E or P peers whose
        // source is on the start map become start candidates.
        val arrivalWarpIds = linksById.values
            .filter { it.destMap == startMap && cellChebyshev(it.destX, it.destY, startX, startY) <= ARRIVAL_SEED_CELLS }
            .mapTo(mutableSetOf()) { it.warpId }
        arrivalWarpIds.forEach { arrivalId ->
            linkDistances[arrivalId].orEmpty().forEach { peer ->
                if (peer.kind != NaviDistPeer.Kind.E && peer.kind != NaviDistPeer.Kind.P) return@forEach
                val outLink = linksById[peer.toWarpId] ?: return@forEach
                if (outLink.srcMap == startMap && outLink.destMap !in avoidDestMaps) {
                    // On an indoor start map, a peer further than the room limit from the start
                    // cell is not seeded.
                    if (isIndoorShortcutMap(startMap) &&
                        cellChebyshev(outLink.srcX, outLink.srcY, startX, startY) > sameRoomLimit(startMap)
                    ) {
                        return@forEach
                    }
                    startWarpIds.add(outLink.warpId)
                }
            }
        }
        linksById.values
            .filter {
                it.srcMap == startMap &&
                    it.destMap !in avoidDestMaps &&
                    cellChebyshev(it.srcX, it.srcY, startX, startY) <= ARRIVAL_SEED_CELLS
            }
            .forEach { startWarpIds.add(it.warpId) }
        // When nothing is nearby, indoor start maps widen to the room limit, while any other start
        // map seeds every warp whose source is on it and whose destination is not avoided.
        if (startWarpIds.isEmpty()) {
            if (isIndoorShortcutMap(startMap)) {
                linksById.values
                    .filter {
                        it.srcMap == startMap &&
                            it.destMap !in avoidDestMaps &&
                            cellChebyshev(it.srcX, it.srcY, startX, startY) <= sameRoomLimit(startMap)
                    }
                    .forEach { startWarpIds.add(it.warpId) }
            } else {
                linksById.values
                    .filter { it.srcMap == startMap && it.destMap !in avoidDestMaps }
                    .forEach { startWarpIds.add(it.warpId) }
            }
        }
        // Start edges cost the straight-line walk to each warp's source and take no warp, so they
        // add no hop; a warp 3 and 4 cells away costs 5.
        startWarpIds.forEach { warpId ->
            val link = linksById[warpId] ?: return@forEach
            val dx = (link.srcX - startX).toDouble()
            val dy = (link.srcY - startY).toDouble()
            addEdge(NODE_START, warpId, sqrt(dx * dx + dy * dy), null)
        }

        // A warp landing on endMap links to NODE_END with the walk from its landing cell to the
        // target, counted as taking that warp; indoor multi-door rooms apply the same door limits
        // as isValidOutdoorArrival.
        linksById.values.forEach { link ->
            if (link.destMap != endMap) return@forEach
            val arrivalCell = cellChebyshev(link.destX, link.destY, endX, endY)
            val approachesRoomDoor = (arrivalCountsByMap[link.srcMap] ?: 0) > 1
            if (isIndoorShortcutMap(endMap) && approachesRoomDoor) {
                if (preferredEndWarpIds.isNotEmpty()) {
                    if (link.warpId !in preferredEndWarpIds) return@forEach
                } else {
                    val maxCells = if (nearestDoorCells < Int.MAX_VALUE) {
                        nearestDoorCells + INDOOR_NEAREST_DOOR_SLACK
                    } else {
                        sameRoomLimit(endMap)
                    }
                    if (arrivalCell > maxCells) return@forEach
                    if (arrivalCell > sameRoomLimit(endMap)) return@forEach
                }
            }
            val dx = (link.destX - endX).toDouble()
            val dy = (link.destY - endY).toDouble()
            addEdge(link.warpId, NODE_END, sqrt(dx * dx + dy * dy), link.warpId)
        }
        // Reaching the source cell of a warp on endMap already puts the player in the end map, so
        // the edge walks from there to the target without taking the warp.
        linksById.values
            .filter { it.srcMap == endMap }
            .forEach { link ->
                val arrivalCell = cellChebyshev(link.srcX, link.srcY, endX, endY)
                if (isIndoorShortcutMap(endMap)) {
                    // With preferred end warps, indoor end maps accept only arrival edges, never
                    // these on-map walks.
                    if (preferredEndWarpIds.isNotEmpty()) return@forEach
                    // This is true when any source map has several doors into endMap, not only
                    // this link's map.
                    val hasMultipleDoors = arrivalCountsByMap.any { (_, count) -> count > 1 }
                    if (hasMultipleDoors) {
                        val maxCells = if (nearestDoorCells < Int.MAX_VALUE) {
                            nearestDoorCells + INDOOR_NEAREST_DOOR_SLACK
                        } else {
                            sameRoomLimit(endMap)
                        }
                        if (arrivalCell > maxCells) return@forEach
                    } else if (arrivalCell > sameRoomLimit(endMap)) {
                        return@forEach
                    }
                }
                val dx = (link.srcX - endX).toDouble()
                val dy = (link.srcY - endY).toDouble()
                addEdge(link.warpId, NODE_END, sqrt(dx * dx + dy * dy), null)
            }

        // Records warp pairs that received a precomputed edge, so the fan-out below adds no
        // straight-line duplicate for them.
        val viaAdded = HashSet<Pair<Long, Long>>()
        // Peers pointing at warps outside linksById are skipped, as are source ids missing from
        // it.
        linkDistances.forEach { (fromId, peers) ->
            val fromLink = linksById[fromId] ?: return@forEach
            peers.forEach { peer ->
                val toLink = linksById[peer.toWarpId] ?: return@forEach
                when (peer.kind) {
                    // P peers become a plain walk only when both warps start on the same non-maze
                    // map within the room limit.
                    NaviDistPeer.Kind.P -> {
                        if (fromLink.srcMap == toLink.srcMap &&
                            !isMazeShortcutMap(fromLink.srcMap) &&
                            cellChebyshev(fromLink.srcX, fromLink.srcY, toLink.srcX, toLink.srcY) <=
                            sameRoomLimit(fromLink.srcMap)
                        ) {
                            addEdge(fromId, peer.toWarpId, peer.cost.toDouble(), null)
                            viaAdded.add(fromId to peer.toWarpId)
                        }
                    }
                    // E peers mean taking fromId and then walking on its destination map to the
                    // next warp's source; mazes check the cost against the gap, and other maps
                    // check the room limit.
                    NaviDistPeer.Kind.E -> {
                        if (fromLink.destMap != toLink.srcMap) return@forEach
                        val destArrivalCell =
                            cellChebyshev(fromLink.destX, fromLink.destY, toLink.srcX, toLink.srcY)
                        if (isMazeShortcutMap(fromLink.destMap)) {
                            if (!mazeWalkLooksPlausible(peer.cost, destArrivalCell)) return@forEach
                        } else if (destArrivalCell > sameRoomLimit(fromLink.destMap)) {
                            return@forEach
                        }
                        addEdge(fromId, peer.toWarpId, peer.cost.toDouble(), fromId)
                        viaAdded.add(fromId to peer.toWarpId)
                    }
                }
            }
        }

        // Multiple portals on the same map: pairwise “fan-out”
        val srcIndex = linksById.values.groupBy { it.srcMap }
        // Connects each warp to every other warp whose source lies on its destination map, at the
        // straight-line cost from landing cell to next source. Indoor destinations cap the gap at
        // 8 cells for mazes and at the room limit otherwise; outdoor destinations have no cap.
        linksById.values.forEach { fanLink ->
            srcIndex[fanLink.destMap]
                ?.filter { it.warpId != fanLink.warpId && (fanLink.warpId to it.warpId) !in viaAdded }
                ?.forEach { next ->
                    val nextArrivalCell =
                        cellChebyshev(fanLink.destX, fanLink.destY, next.srcX, next.srcY)
                    val maxSynth = if (isMazeShortcutMap(fanLink.destMap)) {
                        MAZE_SYNTHETIC_CELLS
                    } else {
                        sameRoomLimit(fanLink.destMap)
                    }
                    if (isIndoorShortcutMap(fanLink.destMap) &&
                        nextArrivalCell > maxSynth
                    ) {
                        return@forEach
                    }
                    val dx = (next.srcX - fanLink.destX).toDouble()
                    val dy = (next.srcY - fanLink.destY).toDouble()
                    addEdge(
                        fanLink.warpId,
                        next.warpId,
                        sqrt(dx * dx + dy * dy),
                        fanLink.warpId,
                    )
                }
        }

        // hops counts warps taken and only breaks ties between equal distances.
        val dist = HashMap<Long, Double>()
        val hops = HashMap<Long, Int>()
        val prev = HashMap<Long, Prev?>()
        val unvisited = mutableSetOf<Long>()

        // Registers a node once with infinite distance and hop count and marks it unvisited.
        fun ensureNode(node: Long) {
            if (node !in dist) {
                dist[node] = Double.POSITIVE_INFINITY
                hops[node] = Int.MAX_VALUE
                unvisited.add(node)
            }
        }
        ensureNode(NODE_START)
        ensureNode(NODE_END)
        linksById.keys.forEach { ensureNode(it) }
        adjacency.values.flatten().forEach { ensureNode(it.to) }
        dist[NODE_START] = 0.0
        hops[NODE_START] = 0

        // Each round linearly scans for the unvisited node with the lowest distance and then the
        // fewest hops. The search stops once NODE_END is selected or the closest remaining node is
        // unreachable.
        while (unvisited.isNotEmpty()) {
            val current = unvisited.minWithOrNull(
                compareBy({ dist[it] ?: Double.POSITIVE_INFINITY }, { hops[it] ?: Int.MAX_VALUE }),
            ) ?: break
            if (current == NODE_END) break
            unvisited.remove(current)
            val currentDist = dist[current] ?: continue
            val currentHops = hops[current] ?: continue
            if (currentDist == Double.POSITIVE_INFINITY) break
            adjacency[current]?.forEach { edge ->
                if (edge.to !in dist) return@forEach
                val newDist = currentDist + edge.cost
                val newHops = currentHops + if (edge.tookWarp != null) 1 else 0
                val oldDist = dist[edge.to] ?: Double.POSITIVE_INFINITY
                val oldHops = hops[edge.to] ?: Int.MAX_VALUE
                // Relaxes on a strictly shorter distance, or on an equal distance reached with
                // fewer warps.
                if (newDist < oldDist || (newDist == oldDist && newHops < oldHops)) {
                    dist[edge.to] = newDist
                    hops[edge.to] = newHops
                    prev[edge.to] = Prev(current, edge.tookWarp)
                }
            }
        }

        if (prev[NODE_END] == null) return null
        val traversedWarpIds = mutableListOf<Long>()
        // Walks back-pointers from NODE_END, inserting each taken warp at the front so the list
        // runs in travel order.
        var cursor = NODE_END
        while (cursor != NODE_START) {
            val p = prev[cursor] ?: return null
            if (p.tookWarp != null) traversedWarpIds.add(0, p.tookWarp)
            cursor = p.from
        }
        // A path that takes no warp gives null rather than an empty route.
        if (traversedWarpIds.isEmpty()) return null

        // One hop per warp at its source map and cell, followed by the target cell with a null
        // warp.
        val route = ArrayList<NaviRouteHop>(traversedWarpIds.size + 1)
        traversedWarpIds.forEach { warpId ->
            val link = linksById[warpId] ?: return null
            route.add(NaviRouteHop(link.srcMap, link.srcX, link.srcY, warpId))
        }
        route.add(NaviRouteHop(endMap, endX, endY, null))
        return route
    }

    /**
     * Nodes are map names, and each source/destination pair keeps a single warp. The search
     * minimises the number of warps first and uses distance only to break ties.
     */
    private fun findPathByHops(
        links: List<NaviLink>,
        startMap: String,
        startX: Int,
        startY: Int,
        endMap: String,
        endX: Int,
        endY: Int,
        warpTypes: Set<Int>,
        avoidDestMaps: Set<String>,
        preferredEndWarpIds: Set<Long>,
    ): List<NaviRouteHop>? {
        // Mutable so edges leaving the start map can later add the walk to their warp.
        data class Edge(
            var distance: Double,
            var hopCount: Int,
            val warpId: Long,
        )

        // Lower is better: preferred warps score 0 against 1,000,000, and otherwise the landing
        // cell's distance to the target counts.
        fun landScore(link: NaviLink): Int {
            if (preferredEndWarpIds.isNotEmpty()) {
                return if (link.warpId in preferredEndWarpIds) 0 else 1_000_000
            }
            return cellChebyshev(link.destX, link.destY, endX, endY)
        }

        val graph = HashMap<String, HashMap<String, Edge>>()
        val linksByKey = HashMap<String, NaviLink>()
        // The first link seen for a map pair keeps the edge. Only pairs entering endMap are
        // replaced, and only by a link with a lower landScore, so doors landing 20 and 4 cells
        // from the target keep the 4-cell door.
        for (link in links) {
            if (link.warpType !in warpTypes) continue
            val src = link.srcMap
            val dest = link.destMap
            if (src.isEmpty() || dest.isEmpty()) continue
            if (dest in avoidDestMaps) continue
            if (!linkAllowedForRoute(link, startMap, endMap)) continue
            val targets = graph.getOrPut(src) { HashMap() }
            val current = targets[dest]
            if (current == null) {
                targets[dest] = Edge(1.0, 1, link.warpId)
            } else if (dest == endMap) {
                // Links are looked up by source map, an underscore and warp id, the same key
                // written below.
                val existing = linksByKey[src + '_' + current.warpId]
                if (existing == null || landScore(link) < landScore(existing)) {
                    targets[dest] = Edge(1.0, 1, link.warpId)
                }
            }
            // Every accepted link is recorded, including those not chosen for an edge.
            linksByKey[src + '_' + link.warpId] = link
        }
        // Edges leaving the start map add the walk from the start cell, so a warp 3 and 4 cells
        // away costs 1 + 5 = 6.
        graph[startMap]?.forEach { (_, edge) ->
            val link = linksByKey[startMap + '_' + edge.warpId] ?: return@forEach
            val dx = (link.srcX - startX).toDouble()
            val dy = (link.srcY - startY).toDouble()
            edge.distance += sqrt(dx * dx + dy * dy)
        }
        val distances = HashMap<String, Double>()
        val hops = HashMap<String, Int>()
        val prev = HashMap<String, Pair<String, Long>?>()
        val unvisited = mutableSetOf<String>()

        graph.keys.forEach { node ->
            distances[node] = Double.POSITIVE_INFINITY
            hops[node] = Int.MAX_VALUE
            unvisited.add(node)
            graph[node]?.keys?.forEach { target ->
                if (target !in distances) {
                    distances[target] = Double.POSITIVE_INFINITY
                    hops[target] = Int.MAX_VALUE
                    unvisited.add(target)
                }
            }
        }
        // The start map is always registered at zero, and endMap is added if no link reaches it,
        // so the search can fail cleanly.
        distances[startMap] = 0.0
        hops[startMap] = 0
        unvisited.add(startMap)
        if (endMap !in distances) {
            distances[endMap] = Double.POSITIVE_INFINITY
            hops[endMap] = Int.MAX_VALUE
            unvisited.add(endMap)
        }

        // Every edge counts one hop, so this picks the node with the fewest warps and then the
        // shortest distance.
        while (unvisited.isNotEmpty()) {
            val current =
                unvisited.minWithOrNull(
                    compareBy<String> { hops[it] ?: Int.MAX_VALUE }.thenBy { distances[it] ?: Double.POSITIVE_INFINITY },
                ) ?: break
            if (current == endMap) break
            unvisited.remove(current)
            // The closest remaining map is unreachable, so nothing left can improve.
            if ((hops[current] ?: Int.MAX_VALUE) == Int.MAX_VALUE) break
            graph[current]?.let { outgoing ->
                outgoing.forEach { (next, edge) ->
                    if (next !in hops) return@forEach
                    val newHops = (hops[current] ?: Int.MAX_VALUE) + edge.hopCount
                    val newDist = (distances[current] ?: Double.POSITIVE_INFINITY) + edge.distance
                    val oldHops = hops[next] ?: Int.MAX_VALUE
                    val oldDist = distances[next] ?: Double.POSITIVE_INFINITY
                    if (newHops < oldHops || (newHops == oldHops && newDist < oldDist)) {
                        hops[next] = newHops
                        distances[next] = newDist
                        prev[next] = current to edge.warpId
                    }
                }
            }
        }

        // No back-pointer into endMap means no route.
        if (prev[endMap] == null) return null
        val route = ArrayList<NaviRouteHop>()
        // The route is built backwards, starting from the target hop and prepending each warp's
        // source map and cell.
        route.add(NaviRouteHop(endMap, endX, endY, null))
        var node = endMap
        while (node != startMap) {
            val (fromMap, warpId) = prev[node] ?: break
            node = fromMap
            val link = linksByKey[node + '_' + warpId] ?: break
            route.add(0, NaviRouteHop(node, link.srcX, link.srcY, warpId))
        }
        return route
    }

    /**
     * Accepts a precomputed maze walk only if its cost is at least the Chebyshev gap minus one; a
     * gap of 7 needs a cost of 6 or more.
     */
    private fun mazeWalkLooksPlausible(cost: Int, destArrivalCell: Int): Boolean =
        cost + 1 >= destArrivalCell

    /** Turns a route into walk steps, plus a service-exit step after each talk-to warp. */
    fun buildGuidanceSteps(
        links: List<NaviLink>,
        startMapRaw: String,
        startX: Int,
        startY: Int,
        route: List<NaviRouteHop>,
    ): List<NaviGuidanceStep> {
        // An empty route yields no steps.
        if (route.isEmpty()) return emptyList()
        val startMap = NavigationRepository.normalizeMap(startMapRaw)
        // Links are keyed by normalized source map and warp id; a repeated key keeps the last
        // link.
        val linksByKey = HashMap<String, NaviLink>(links.size)
        links.forEach { link ->
            linksByKey[NavigationRepository.normalizeMap(link.srcMap) + '_' + link.warpId] = link
        }
        val steps = ArrayList<NaviGuidanceStep>(route.size * 2)
        // The position starts at the start cell and moves to each taken warp's destination cell.
        var curX = startX
        var curY = startY
        // Each hop becomes a walk from the current position to the hop's cell, on the hop's map or
        // the start map when that name normalizes to empty, and carries warp details when the link
        // is found.
        for (hop in route) {
            val normalizedHopMap = NavigationRepository.normalizeMap(hop.map)
            val hopMap = normalizedHopMap.ifEmpty { startMap }
            val warpId = hop.warpId
            val link = warpId?.let { linksByKey[normalizedHopMap + '_' + it] }
            steps.add(
                NaviGuidanceStep(
                    hopMap,
                    curX,
                    curY,
                    hop.x,
                    hop.y,
                    NaviGuidanceStep.Kind.WALK,
                    warpId,
                    link?.warpType,
                    link?.name,
                    link?.destMap?.let(NavigationRepository::normalizeMap),
                ),
            )
            // Talk-to warps add a SERVICE_EXIT step on the source map, from the hop cell to the
            // warp's destination cell, naming the destination map.
            val talkLink = link?.takeIf { it.warpType in NaviWarpTypes.TALK_TO }
            if (talkLink != null) {
                steps.add(
                    NaviGuidanceStep(
                        hopMap,
                        hop.x,
                        hop.y,
                        talkLink.destX,
                        talkLink.destY,
                        NaviGuidanceStep.Kind.SERVICE_EXIT,
                        talkLink.warpId,
                        talkLink.warpType,
                        talkLink.name,
                        NavigationRepository.normalizeMap(talkLink.destMap),
                    ),
                )
            }
            // Stops at the first hop without a warp or a known link, which is normally the final
            // target hop. For a route of warp 7 then the target, the player walks to warp 7, moves
            // to its destination cell, walks to the target and stops.
            if (warpId == null || link == null) break
            curX = link.destX
            curY = link.destY
        }
        return steps
    }
}
