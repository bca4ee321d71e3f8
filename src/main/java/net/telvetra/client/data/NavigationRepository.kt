/*
 * Loads the navigation tables (NPCs, mob spawns, warp links, warp-to-warp distances, NPC entrances
 * and map sizes) and answers lookups, searches and routing queries from memory. Every public query
 * first calls ensureLoaded. Under a lock, ensureLoaded reads each table through readNaviText
 * (client cache first, then bundled assets), decodes it with decodeBytes and parses it into lists
 * and maps held in volatile fields. Links are parsed before the distance table because
 * rematchDistancesToLinks re-keys distances onto link warp ids. Map names pass through
 * normalizeMap both when parsing and when querying, so every comparison uses lowercase names
 * without extension or suffix.
 */
package net.telvetra.client.data

import android.content.Context
import android.util.Log
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean
import net.telvetra.client.Config
import net.telvetra.client.data.master.MasterApiClient

/**
 * Local Navi_* tables read from the shared RemoteDataStore (CDN/GRF client caches),
 * with bundled assets as fallback.
 */
class NavigationRepository(
    private val context: Context,
    private val dataStore: RemoteDataStore,
) {
    /**
     * Set after a load attempt finishes, whether it succeeds or fails, or when the tenant is
     * skipped; only forceReload clears it.
     */
    private val loaded = AtomicBoolean(false)

    @Volatile private var npcs: List<NaviSearchResult> = emptyList()
    @Volatile private var mobs: List<NaviSearchResult> = emptyList()
    @Volatile private var links: List<NaviLink> = emptyList()
    /**
     * Keyed by Navi_Link warp id after re-keying; each value lists the peers reachable from that
     * warp with their costs.
     */
    @Volatile private var linkDistances: Map<Long, List<NaviDistPeer>> = emptyMap()
    /**
     * Keyed by NPC id and read only by preferredWarpsForNpc.
     */
    @Volatile private var npcEntrances: Map<Long, List<NaviNpcEntrance>> = emptyMap()
    /**
     * Keyed by normalized map name, so callers must normalize before a lookup.
     */
    @Volatile private var maps: Map<String, NaviMapInfo> = emptyMap()

    /**
     * Uses double-checked locking: the lock-free check keeps the already-loaded path cheap, and
     * the check inside the lock stops threads that raced past the first check from parsing the
     * files again.
     */
    fun ensureLoaded() {
        if (loaded.get()) return
        synchronized(this) {
            if (loaded.get()) return
            if (!Config.usesNavigationTables) {
                // Tenants without navi tables stay unloaded until the master client is active.
                if (Config.TENANT_NAVIGATION_TABLES || MasterApiClient.active != null) {
                    loaded.set(true)
                    Log.i(TAG, "navi skipped (tenant=${Config.TENANT_SLUG})")
                } else {
                    Log.d(TAG, "navi deferred until master (tenant=${Config.TENANT_SLUG})")
                }
                // Returning without setting loaded repeats this check on every call until the
                // tenant flag or MasterApiClient.active allows the skip to be marked.
                return
            }
            try {
                // Logical paths map to the client cache under luafiles514/lua files/navigation.
                // Legacy assets/navigation/*.lub copies are fallback only.
                val npcText = readNaviText(NPC_FILE)
                // A missing file yields null, which orEmpty turns into an empty string, so each
                // parser returns an empty collection rather than failing.
                npcs = parseNpcs(npcText.orEmpty())
                val mobText = readNaviText(MOB_FILE)
                mobs = parseMobs(mobText.orEmpty())
                val linkText = readNaviText(LINK_FILE)
                links = parseLinks(linkText.orEmpty())
                val distText = readNaviText(LINK_DISTANCE_FILE).orEmpty()
                // This must run after links is assigned; the peers and the gid coordinates both
                // come from the same text, which is read once.
                linkDistances = rematchDistancesToLinks(
                    links = links,
                    distances = NavigationLuaParser.parseNaviDistance(distText),
                    gidCoords = NavigationLuaParser.parseNaviDistanceGidCoords(distText),
                )
                npcEntrances = NavigationLuaParser.parseNaviNpcDistance(
                    readNaviText(NPC_DISTANCE_FILE).orEmpty(),
                )
                val mapText = readNaviText(MAP_FILE)
                maps = parseMaps(mapText.orEmpty())
                // This is set only after every field is assigned, so a thread that reads true from
                // the flag also sees the parsed tables.
                loaded.set(true)
                Log.i(
                    TAG,
                    "navi loaded npcs=${npcs.size} mobs=${mobs.size} links=${links.size} " +
                        "linkDist=${linkDistances.size} npcDist=${npcEntrances.size} maps=${maps.size} " +
                        "tenant=${Config.TENANT_SLUG}",
                )
                // These are warnings only; empty tables still count as loaded.
                if (npcs.isEmpty()) {
                    Log.w(TAG, "Navi_Npc parsed 0 rows — NPC search will be empty")
                }
                if (links.isEmpty()) {
                    Log.w(TAG, "Navi_Link parsed 0 rows — cross-map route will fail")
                }
                if (linkDistances.isEmpty()) {
                    Log.w(TAG, "Navi_Distance parsed 0 rows — routing falls back to hop count")
                }
                if (npcEntrances.isEmpty()) {
                    Log.w(TAG, "Navi_NpcDistance parsed 0 rows — indoor door pick uses nearest landing")
                }
            } catch (t: Throwable) {
                // Fields assigned before the failure keep their parsed values; the rest keep their
                // previous values, which are empty on a first load.
                Log.w(TAG, "navi load failed", t)
                // Mark as loaded so a failed load is not retried on every call.
                loaded.set(true)
            }
        }
    }

    /** Force re-read of navi tables. */
    fun forceReload() {
        // Clearing inside the lock waits for any load in progress. A caller that already passed
        // ensureLoaded can read the empty collections until the reload completes.
        synchronized(this) {
            loaded.set(false)
            npcs = emptyList()
            mobs = emptyList()
            links = emptyList()
            linkDistances = emptyMap()
            npcEntrances = emptyMap()
            maps = emptyMap()
        }
        ensureLoaded()
    }

    fun getLinks(): List<NaviLink> {
        ensureLoaded()
        return links
    }

    /** Source cells (x, y) of the warps on [mapName]. */
    fun portalCellsOnMap(mapName: String): Set<Pair<Int, Int>> {
        // Both sides are normalized, so "ABC.gat" and "abc" match the same links; the set merges
        // links that share a source cell.
        ensureLoaded()
        val name = normalizeMap(mapName)
        if (name.isEmpty()) return emptySet()
        val out = HashSet<Pair<Int, Int>>()
        for (link in links) {
            if (normalizeMap(link.srcMap) != name) continue
            // A cell with x or y of 0 or below is left out.
            if (link.srcX > 0 && link.srcY > 0) out.add(link.srcX to link.srcY)
        }
        return out
    }

    /** Navi_Distance graph, re-keyed onto Navi_Link warp ids. */
    fun getLinkDistances(): Map<Long, List<NaviDistPeer>> {
        ensureLoaded()
        return linkDistances
    }

    /** Preferred indoor entrances per NPC (Navi_NpcDistance). Empty if unknown. */
    fun preferredWarpsForNpc(npcId: Long): Set<Long> {
        ensureLoaded()
        // Ids of 0 or below return empty without a lookup; duplicate warp ids across entrances
        // collapse into one entry.
        if (npcId <= 0L) return emptySet()
        return npcEntrances[npcId]?.asSequence()?.map { it.warpId }?.toSet() ?: emptySet()
    }

    fun mapInfo(mapName: String): NaviMapInfo? {
        ensureLoaded()
        return maps[normalizeMap(mapName)]
    }

    fun findMob(mobId: Int, mapName: String? = null): NaviSearchResult? {
        ensureLoaded()
        // Matches the full mob id or its classId (the low 16 bits, set in parseMobs). With a map
        // given, only a row on that normalized map counts, and the first match in file order wins.
        if (mobId <= 0) return null
        val mapNorm = mapName?.let { normalizeMap(it) }.orEmpty()
        return mobs.firstOrNull { entry ->
            (
                entry.id.toInt() == mobId ||
                    entry.classId == mobId
                ) &&
                (mapNorm.isEmpty() || entry.mapName == mapNorm)
        }
    }

    /** Unique mobs by classId for browse lists (Navi_Mob has one spawn row per map). */
    fun uniqueMobs(): List<NaviSearchResult> {
        ensureLoaded()
        val byClass = LinkedHashMap<Int, NaviSearchResult>()
        for (entry in mobs) {
            val cid = entry.classId
            if (cid <= 0) continue
            // putIfAbsent keeps the first row for each classId, so the representative spawn map is
            // the first one in file order.
            byClass.putIfAbsent(cid, entry)
        }
        return byClass.values.sortedBy { it.name.lowercase() }
    }

    /** Distinct spawn maps for one mob classId (clientside Navi_Mob). */
    fun mobSpawnMaps(classId: Int): List<String> {
        ensureLoaded()
        if (classId <= 0) return emptyList()
        // A row matches on its classId or its full id, so a caller passing either finds it; blank
        // maps are dropped and the names are sorted alphabetically.
        return mobs.asSequence()
            .filter { it.classId == classId || it.id.toInt() == classId }
            .map { it.mapName }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .toList()
    }

    /** Search clientside mob catalog (unique by classId). Empty query returns first [limit] mobs sorted by name. */
    fun searchMobs(query: String, limit: Int = 500): List<NaviSearchResult> {
        ensureLoaded()
        val term = query.trim()
        if (term.isEmpty()) {
            val all = uniqueMobs()
            // subList returns a view of the sorted list, not a copy.
            return if (all.size > limit) all.subList(0, limit) else all
        }
        val lower = term.lowercase()
        val asId = term.toIntOrNull()
        val out = ArrayList<NaviSearchResult>()
        val seen = HashSet<Int>()
        for (entry in mobs) {
            val cid = entry.classId
            // A classId is marked seen once one of its rows matched, so a map-name match on a
            // later spawn row of the same mob is still found.
            if (cid <= 0 || cid in seen) continue
            // A numeric query such as "1002" matches by classId or id; a non-numeric one leaves
            // asId null, so only the name and map checks apply.
            val idMatch = asId != null && (cid == asId || entry.id.toInt() == asId)
            val nameMatch = entry.name.lowercase().contains(lower)
            // mapName is already lowercase from normalizeMap, so it is compared against the
            // lowered term without lowercasing it again.
            val mapMatch = entry.mapName.contains(lower)
            if ((idMatch || nameMatch || mapMatch) && seen.add(cid)) out.add(entry)
        }
        out.sortBy { it.name.lowercase() }
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** Grid (x, y) at the middle of [mapName]'s bounds; 100x100 is assumed for unknown maps. */
    fun mapCenter(mapName: String): Pair<Int, Int> {
        val info = mapInfo(mapName)
        // A missing size defaults to 100, and sizes below 2 are raised to 2 so the center is at
        // least 1; for example 300x200 gives (150, 100) and an unknown map gives (50, 50).
        val width = (info?.width ?: 100).coerceAtLeast(2)
        val height = (info?.height ?: 100).coerceAtLeast(2)
        return (width / 2) to (height / 2)
    }

    fun search(
        query: String,
        type: SearchType = SearchType.ALL,
        limit: Int = 80,
    ): List<NaviSearchResult> {
        ensureLoaded()
        val term = query.trim().lowercase()
        // After trimming, queries shorter than two characters return an empty list.
        if (term.length < 2) return emptyList()
        val out = ArrayList<NaviSearchResult>()
        if (type == SearchType.ALL || type == SearchType.MAP) {
            for (info in maps.values) {
                val code = info.mapName
                if (code.contains(term) || info.displayName.lowercase().contains(term)) {
                    out.add(
                        NaviSearchResult(
                            type = NaviSearchResult.Type.MAP,
                            id = code.hashCode().toLong() and 0x7FFFFFFF,
                            classId = 0,
                            name = if (info.displayName.equals(info.mapName, true)) info.mapName
                            else "${info.displayName} (${info.mapName})",
                            mapName = info.mapName,
                            x = null,
                            y = null,
                        ),
                    )
                }
            }
        }
        if (type == SearchType.ALL || type == SearchType.NPC) {
            for (entry in npcs) {
                // NPC and mob rows match by name substring or by normalized map name; unlike
                // searchMobs, every spawn row of a mob can appear separately here.
                if (entry.name.lowercase().contains(term) ||
                    entry.mapName.contains(term)
                ) {
                    out.add(entry)
                }
            }
        }
        if (type == SearchType.ALL || type == SearchType.MOB) {
            for (entry in mobs) {
                if (entry.name.lowercase().contains(term) ||
                    entry.mapName.contains(term)
                ) {
                    out.add(entry)
                }
            }
        }
        // Results are ordered by the declaration order of NaviSearchResult.Type and then by name,
        // and the limit is applied after sorting.
        out.sortWith(compareBy<NaviSearchResult> { it.type }.thenBy { it.name.lowercase() })
        return if (out.size > limit) out.subList(0, limit) else out
    }

    private fun readNaviText(fileName: String): String? {
        val logicalPath = "$NAVI_CLIENT_DIR/$fileName"
        // When the data store has no file, the bundled assets are tried at the same logical path
        // and then under the legacy directory.
        val cached = dataStore.ensureFile(logicalPath)
        if (cached != null) {
            return decodeBytes(cached.readBytes())
        }
        readAssetBytes(logicalPath)?.let { return decodeBytes(it) }
        readAssetBytes("$NAVI_ASSET_LEGACY_DIR/$fileName")?.let { return decodeBytes(it) }
        Log.w(
            TAG,
            "missing navi table $fileName (CDN/GRF + assets)",
        )
        return null
    }

    /**
     * Any failure, including a missing asset, returns null so the caller moves on to the next
     * source.
     */
    private fun readAssetBytes(assetPath: String): ByteArray? = try {
        context.assets.open(assetPath).use { it.readBytes() }
    } catch (_: Throwable) {
        null
    }

    private fun decodeBytes(bytes: ByteArray): String {
        val utf8 = String(bytes, Charsets.UTF_8)
        // Bytes that decode as UTF-8 without a replacement character are returned unchanged.
        if (!utf8.contains('\uFFFD')) return utf8
        // Kotlin bytes are signed, so a negative byte is one at 0x80 or above; if there is no such
        // byte, the replacement character was in the text itself and UTF-8 is kept.
        val hasHighByte = bytes.any { it < 0 }
        if (!hasHighByte) return utf8
        return try {
            // Otherwise the bytes are decoded as MS949; if that throws, the UTF-8 text with its
            // replacement characters is returned.
            String(bytes, CHARSET_949)
        } catch (_: Throwable) {
            utf8
        }
    }

    private fun parseNpcs(text: String): List<NaviSearchResult> {
        if (text.isEmpty()) return emptyList()
        // Uses columns 0 map, 1 id, 3 classId, 4 name, 6 x and 7 y; rows with fewer than 8 columns
        // or a blank name are dropped.
        val rows = NavigationLuaParser.parseFlatRows(text, "Navi_Npc")
        return rows.mapNotNull { row ->
            if (row.size >= 8) {
                val name = NavigationLuaParser.asString(row[4]).trim()
                if (name.isBlank()) return@mapNotNull null
                NaviSearchResult(
                    type = NaviSearchResult.Type.NPC,
                    id = NavigationLuaParser.asLong(row[1]),
                    classId = NavigationLuaParser.asInt(row[3]),
                    name = name,
                    mapName = normalizeMap(NavigationLuaParser.asString(row[0])),
                    x = NavigationLuaParser.asInt(row[6]),
                    y = NavigationLuaParser.asInt(row[7]),
                )
            } else null
        }
    }

    private fun parseMobs(text: String): List<NaviSearchResult> {
        if (text.isEmpty()) return emptyList()
        val rows = NavigationLuaParser.parseFlatRows(text, "Navi_Mob")
        val seen = HashSet<String>()
        val out = ArrayList<NaviSearchResult>()
        for (row in rows) {
            if (row.size < 5) continue
            val name = NavigationLuaParser.asString(row[4])
            if (name.isBlank()) continue
            val map = normalizeMap(NavigationLuaParser.asString(row[0]))
            val classId = NavigationLuaParser.asLong(row[3])
            // Two rows with the same map, class and name keep only the first; the same mob on
            // another map stays as a separate row.
            val dedupeKey = "$map|$classId|$name"
            if (!seen.add(dedupeKey)) continue
            // Columns 5 and 6 are optional; when absent, the sprite stem is empty and the race
            // index is 0, and a negative race index is raised to 0.
            val spriteStem = if (row.size > 5) NavigationLuaParser.asString(row[5]).trim() else ""
            val raceIndex = if (row.size > 6) NavigationLuaParser.asInt(row[6]).coerceAtLeast(0) else 0
            // The arguments are positional, so their order must match the constructor. The id is
            // the full column 3 value and classId keeps its low 16 bits; for example 70000 becomes
            // 4464.
            out.add(
                NaviSearchResult(
                    NaviSearchResult.Type.MOB,
                    classId,
                    classId.toInt() and 0xFFFF,
                    name,
                    map,
                    null,
                    null,
                    raceIndex,
                    spriteStem,
                ),
            )
        }
        return out
    }

    private fun parseLinks(text: String): List<NaviLink> {
        if (text.isEmpty()) return emptyList()
        val rows = NavigationLuaParser.parseFlatRows(text, "Navi_Link")
        return rows.mapNotNull { row ->
            if (row.size < 11) return@mapNotNull null
            val warpMap = normalizeMap(NavigationLuaParser.asString(row[0]))
            val dstMap = normalizeMap(NavigationLuaParser.asString(row[8]))
            if (warpMap.isEmpty() || dstMap.isEmpty()) return@mapNotNull null
            NaviLink(
                srcMap = warpMap,
                warpId = NavigationLuaParser.asLong(row[1]),
                warpType = NavigationLuaParser.asInt(row[2]),
                name = NavigationLuaParser.asString(row[4]),
                srcX = NavigationLuaParser.asInt(row[6]),
                srcY = NavigationLuaParser.asInt(row[7]),
                destMap = dstMap,
                destX = NavigationLuaParser.asInt(row[9]),
                destY = NavigationLuaParser.asInt(row[10]),
            )
        }
    }

    private fun parseMaps(text: String): Map<String, NaviMapInfo> {
        if (text.isEmpty()) return emptyMap()
        val rows = NavigationLuaParser.parseFlatRows(text, "Navi_Map")
        val out = HashMap<String, NaviMapInfo>()
        for (row in rows) {
            // Uses columns 0 code, 1 display name, 3 width and 4 height; a later row with the same
            // normalized code overwrites the earlier one.
            if (row.size < 5) continue
            val code = normalizeMap(NavigationLuaParser.asString(row[0]))
            if (code.isEmpty()) continue
            val name = NavigationLuaParser.asString(row[1]).trim().ifBlank { code }
            out[code] = NaviMapInfo(
                mapName = code,
                displayName = name,
                width = NavigationLuaParser.asInt(row[3]).coerceAtLeast(1),
                height = NavigationLuaParser.asInt(row[4]).coerceAtLeast(1),
            )
        }
        return out
    }

    /**
     * Selects which groups search scans; ALL scans maps, NPCs and mobs.
     */
    enum class SearchType { ALL, MAP, NPC, MOB }

    companion object {
        private const val TAG = "NavigationRepo"
        /**
         * Serves both as the data store's logical path and as the first asset path tried.
         */
        private const val NAVI_CLIENT_DIR = "luafiles514/lua files/navigation"
        // Legacy bundled asset copies; the client cache is preferred when present.
        private const val NAVI_ASSET_LEGACY_DIR = "navigation"
        private const val NPC_FILE = "navi_npc_krpri.lub"
        private const val MOB_FILE = "navi_mob_krpri.lub"
        private const val LINK_FILE = "navi_link_krpri.lub"
        private const val MAP_FILE = "navi_map_krpri.lub"
        private const val LINK_DISTANCE_FILE = "navi_linkdistance_krpri.lub"
        private const val NPC_DISTANCE_FILE = "navi_npcdistance_krpri.lub"
        private val CHARSET_949: Charset = Charset.forName("MS949")

        /** Strip the file extension, anything after a NUL, and `_a`…`_d` suffixes; lowercase. */
        fun normalizeMap(mapName: String): String {
            // For example, "abc_b.gat" becomes "abc_b" and then "abc". A name without a dot stays
            // whole, and only one trailing letter from a to d is removed.
            var stripped = mapName.substringBeforeLast('.').substringBefore('\u0000').trim().lowercase()
            stripped = stripped.replace(Regex("_[a-d]$"), "")
            return stripped
        }

        /**
         * Re-keys Navi_Distance entries onto Navi_Link warp ids: a gid with known coordinates is
         * matched to the link starting at the same (map, x, y); otherwise it is kept only if it
         * already is a link's warp id. Unresolvable sources and peers are dropped.
         */
        internal fun rematchDistancesToLinks(
            links: List<NaviLink>,
            distances: Map<Long, List<NaviDistPeer>>,
            gidCoords: Map<Long, Triple<String, Int, Int>>,
        ): Map<Long, List<NaviDistPeer>> {
            if (distances.isEmpty()) return distances
            // linkById keeps the last link for each warp id, while srcXy keeps the first link at
            // each source cell because of putIfAbsent.
            val linkById = HashMap<Long, NaviLink>(links.size)
            val srcXy = HashMap<String, Long>(links.size)
            for (link in links) {
                linkById[link.warpId] = link
                srcXy.putIfAbsent("${link.srcMap}|${link.srcX}|${link.srcY}", link.warpId)
            }
            val out = HashMap<Long, MutableList<NaviDistPeer>>()
            for ((fromId, peers) in distances) {
                // A source that resolves to nothing is skipped along with all its peers. Sources
                // resolving to the same warp share a bucket, and a bucket stays as an empty list
                // even if all its peers are dropped.
                val from = resolveRematchedWarpId(gidCoords, srcXy, linkById, fromId) ?: continue
                val bucket = out.getOrPut(from) { ArrayList() }
                for (peer in peers) {
                    val to = resolveRematchedWarpId(gidCoords, srcXy, linkById, peer.toWarpId) ?: continue
                    // Kind and cost are copied unchanged; only the target id is re-keyed.
                    bucket.add(NaviDistPeer(peer.kind, to, peer.cost))
                }
            }
            return out
        }

        private fun resolveRematchedWarpId(
            gidCoords: Map<Long, Triple<String, Int, Int>>,
            srcXy: HashMap<String, Long>,
            linkById: HashMap<Long, NaviLink>,
            id: Long,
        ): Long? {
            // Coordinates win over the id: gid 500 at ("abc.gat", 10, 20), with a link from abc
            // cell (10, 20) whose warp id is 7, resolves to 7. If no link starts at those
            // coordinates, the id is checked next.
            val coords = gidCoords[id]
            if (coords != null) {
                val map = normalizeMap(coords.first)
                srcXy["$map|${coords.second}|${coords.third}"]?.let { return it }
            }
            if (linkById.containsKey(id)) return id
            // Neither the coordinates nor the id match a link: drop this edge.
            return null
        }
    }
}
