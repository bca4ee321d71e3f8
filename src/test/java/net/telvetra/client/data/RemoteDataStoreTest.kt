/*
 * Serves a temporary folder over HTTP with serveFolder, points Config.dataBaseUrl at its /data/
 * path, and tests RemoteDataStore fetching into a separate cache folder. publish writes under
 * data/ so the next fetch finds the file. The first test covers caching, forced refresh and
 * MissingResourceTracker, which remembers paths that could not be fetched until cleared; the
 * second reads the mob compendium JSON through the same store.
 */
package net.telvetra.client.data

import java.io.File
import java.nio.file.Files
import net.telvetra.client.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteDataStoreTest {
    private val cdn = Files.createTempDirectory("cdn").toFile()
    /**
     * Started and pointed to while the test instance is built; stop() shuts it after each test.
     */
    private val server = serveFolder(cdn).also { Config.dataBaseUrl = it.baseUrl + "/data/" }
    private val store = RemoteDataStore(Files.createTempDirectory("cache").toFile())

    private fun publish(path: String, text: String) =
        File(cdn, "data/$path").apply { parentFile!!.mkdirs() }.writeText(text)

    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadsCachesAndTracksMissingPaths() {
        publish("luafiles514/lua files/a.lub", "one")
        // ensureFile returns the copy at cacheRoot/<path>.
        val got = store.ensureFile("luafiles514/lua files/a.lub")
        assertEquals(File(store.cacheRoot(), "luafiles514/lua files/a.lub"), got)
        assertEquals("one", got?.readText())

        // The cached copy is kept until a forced fetch; a failed forced fetch keeps it too.
        publish("luafiles514/lua files/a.lub", "two")
        assertEquals("one", store.ensureFile("luafiles514/lua files/a.lub")?.readText())
        assertEquals("two", store.ensureFile("luafiles514/lua files/a.lub", force = true)?.readText())
        File(cdn, "data/luafiles514/lua files/a.lub").delete()
        assertEquals("two", store.ensureFile("luafiles514/lua files/a.lub", force = true)?.readText())

        // A path the server lacks gives null and is noted as missing; ensureFiles is false when
        // any path fails.
        assertNull(store.ensureFile("sprite/none.spr"))
        assertTrue(MissingResourceTracker.isMissing("sprite/none.spr"))
        assertFalse(store.ensureFiles(listOf("luafiles514/lua files/a.lub", "sprite/none.spr")))
        // Once noted, a path is not asked for again until it is cleared.
        publish("sprite/none.spr", "late")
        assertNull(store.ensureFile("sprite/none.spr"))
        MissingResourceTracker.clearPath("sprite/none.spr")
        // Once cleared, the late file is fetched, ensureFiles is true and the missing mark is
        // gone.
        assertTrue(store.ensureFiles(listOf("luafiles514/lua files/a.lub", "sprite/none.spr")))
        assertFalse(MissingResourceTracker.isMissing("sprite/none.spr"))
    }

    @Test
    fun mobCompendiumReadsMobsJsonFromTheCdn() {
        publish(
            MobCompendiumRepository.REMOTE_PATH,
            """{"mobs": {"1002": {"n": "Poring", "lv": 1, "hp": 50, "atk": [7, 10], "drops": [[909, 7000], [0, 5]],
                "spawns": [["prt_fild08", 60], ["", 5]]}, "x": {}},
               "droppedBy": {"909": [[1002, 7000], [9999, 1]], "512": [[9999, 10]]}}""",
        )
        val repo = MobCompendiumRepository(RuntimeEnvironment.getApplication(), store)

        val poring = repo.mob(1002)!!
        assertEquals("Poring", poring.name)
        // atkMax is the second atk value, 10.
        assertEquals(10, poring.atkMax)
        // The drop with item 0 is left out.
        assertEquals(listOf(MobCompendiumRepository.Drop(909, 7000)), poring.drops)
        // Only spawns with a map name count: 60, not 65.
        assertEquals(60, poring.spawnTotal)
        // Dropper 9999 has no mob entry and is left out, so item 512 has no droppers.
        assertEquals(listOf(MobCompendiumRepository.Dropper(1002, 7000, "Poring")), repo.droppedBy(909))
        assertTrue(repo.droppedBy(512).isEmpty())
        // source() names where the data came from, here the CDN.
        assertEquals("cdn", repo.source())
        // Rates are in hundredths of a percent: 7000 gives 70%, 250 gives 2.5%, 5 gives 0.05%;
        // commas are replaced since the locale may use a decimal comma.
        assertEquals(
            listOf("70%", "3%", "2.5%", "0.05%"),
            listOf(7000, 300, 250, 5).map { MobCompendiumRepository.formatRate(it).replace(',', '.') },
        )
    }
}
