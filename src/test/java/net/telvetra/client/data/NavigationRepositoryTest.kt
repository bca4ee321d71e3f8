/*
 * Tests NavigationLuaParser on Lua table text and NavigationRepository reading Navi_* tables from
 * a RemoteDataStore whose folder already holds them. parseFlatRows picks the named table and turns
 * each row into one list of values, keyed or not, with nested tables inlined. The repository test
 * writes one file per table under NAVI_DIR, then checks links, link distances, NPC warp
 * preferences, portal cells, map centres, mob lookups and search.
 */
package net.telvetra.client.data

import java.io.File
import java.nio.file.Files
import net.telvetra.client.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavigationRepositoryTest {

    @Test
    fun parsesLuaRowsWithCommentsKeysAndNesting() {
        val text = """
            -- header comment
            Other = { { "x" } }
            Navi_Npc = {
              { "prontera", 11001, 101, 86, "Kafra \"A\"\065", "", 150, -0x10 }, --[[ block
              comment ]]
              { name = "morocc", [2] = 12, { 3.5, true, nil } };
            }
        """.trimIndent()
        // Only Navi_Npc is read; Other and both comment forms are skipped.
        val rows = NavigationLuaParser.parseFlatRows(text, "Navi_Npc")

        // \" gives a quote and the decimal escape \065 gives A; -0x10 reads as -16, and integers
        // come back as Long.
        assertEquals(listOf("prontera", 11001L, 101L, 86L, "Kafra \"A\"A", "", 150L, -16L), rows[0])
        // Keyed fields and the nested table flatten in source order: name, [2], then 3.5, true,
        // nil; a ; separator is accepted.
        assertEquals(listOf("morocc", 12L, 3.5, true, null), rows[1])
        assertEquals("3.5", NavigationLuaParser.asString(rows[1][2]))
        // asInt trims before parsing; asLong turns null into 0.
        assertEquals(7, NavigationLuaParser.asInt(" 7 "))
        assertEquals(0L, NavigationLuaParser.asLong(null))
        assertTrue(NavigationLuaParser.parseFlatRows(text, "Navi_Mob").isEmpty())
    }

    @Test
    fun loadsTablesFromDataStore() {
        // Nothing is fetched: every table is already in the data folder.
        Config.dataBaseUrl = "http://127.0.0.1:9"
        val root = Files.createTempDirectory("navi").toFile()
        val dir = File(root, NAVI_DIR).apply { mkdirs() }
        fun put(file: String, body: String) = File(dir, file).writeText(body)
        // The .rsw suffix on the NPC's map name is accepted.
        put("navi_npc_krpri.lub", """Navi_Npc = { { "prontera.rsw", 11001, 1, 112, "Kafra", "", 150, 180 } }""")
        put("navi_mob_krpri.lub", NAVI_MOB_LUA)
        // The { "short", 1 } row lacks fields and is dropped; the _a destination reads as
        // prt_fild08 in links[0].
        put(
            "navi_link_krpri.lub",
            """Navi_Link = { { "prontera", 5001, 200, 0, "", "", 156, 22, "prt_fild08_a", 170, 375 },
               { "prt_fild08", 5002, 200, 0, "", "", 170, 380, "prontera", 156, 26 }, { "short", 1 } }""",
        )
        put("navi_map_krpri.lub", """Navi_Map = { { "prontera", "Prontera", 0, 312, 392 }, { "prt_fild08", "", 0, 400, 400 } }""")
        // Gid 900 is no warp id; its coordinates put it on warp 5001's cell.
        put("navi_linkdistance_krpri.lub", """Navi_Distance = { { "prontera", 900, 156, 22, { "P", 5002, 14 }, { "X", 5002, 1 } } }""")
        // Warp 5001 appears twice for NPC 11001 but the preferred set holds it once.
        put("navi_npcdistance_krpri.lub", """Navi_NpcDistance = { { "prontera", 11001, 150, 180, "E", 5001, 30, "E", 5001, 31 } }""")
        val repo = NavigationRepository(RuntimeEnvironment.getApplication(), RemoteDataStore(root))

        val links = repo.getLinks()
        assertEquals(NaviLink("prontera", 5001, 200, "", 156, 22, "prt_fild08", 170, 375), links[0])
        assertEquals(2, links.size)
        // Only the P peer survives, at 14 to warp 5002; the X peer is not kept.
        assertEquals(mapOf(5001L to listOf(NaviDistPeer(NaviDistPeer.Kind.P, 5002, 14))), repo.getLinkDistances())
        assertEquals(setOf(5001L), repo.preferredWarpsForNpc(11001))
        // Only link 5001 starts on prontera, so its cell is the one portal cell.
        assertEquals(setOf(156 to 22), repo.portalCellsOnMap("Prontera.rsw"))
        // Half the map size: 312 / 2 = 156 and 392 / 2 = 196; a map not in Navi_Map gives (50,
        // 50).
        assertEquals(156 to 196, repo.mapCenter("prontera"))
        assertEquals(50 to 50, repo.mapCenter("unknown"))

        // Sorted by name, with the repeated Poring rows merged into one.
        assertEquals(listOf("Fabre", "Poporing", "Poring"), repo.uniqueMobs().map { it.name })
        assertEquals(4464, repo.findMob(70000)?.classId)
        // Passing a map picks the Poring row on pay_fild01.
        assertEquals(0, repo.findMob(1002, "pay_fild01")?.level)
        // Spawn maps are distinct and sorted.
        assertEquals(listOf("pay_fild01", "prt_fild08"), repo.mobSpawnMaps(1002))
        val hits = repo.search("pron")
        // The NPC on prontera comes first, then the map prontera; the NPC hit carries id 11001 and
        // class 112.
        assertEquals(listOf(NaviSearchResult.Type.NPC, NaviSearchResult.Type.MAP), hits.map { it.type })
        assertEquals(11001L, hits[0].id)
        assertEquals(112, hits[0].classId)
        assertEquals("prontera", hits[1].name)
    }
}
