/*
 * Loads a mob compendium JSON document once, from the RemoteDataStore cache or the bundled APK
 * asset, and keeps two in-memory maps: mobs by id, and the mobs that drop each item id. The first
 * call to mob or droppedBy triggers ensureLoaded, which parses under the instance lock.
 * refreshFromServer reparses under that same lock, so readers wait for the new data. parseJson
 * fills byId before the drop index, because a dropper row is kept only if its mob id is already
 * known. formatRate turns per-10k rates into percent text.
 */
package net.telvetra.client.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses {@code compendium/mobs.json} from {@link RemoteDataStore} cache (CDN) with APK
 * {@code assets/compendium/mobs.json} as fallback. Indexes drops by item id so callers can
 * look up which mobs drop that item.
 */
class MobCompendiumRepository(
    private val context: Context,
    private val dataStore: RemoteDataStore,
) {
    data class Drop(
        val itemId: Int,
        val rate: Int,
        val mvp: Boolean = false,
    )

    data class Spawn(
        val mapName: String,
        val count: Int,
    )

    data class MobInfo(
        val id: Int,
        val name: String,
        val aegisName: String,
        val level: Int,
        val hp: Int,
        val atkMin: Int,
        val atkMax: Int,
        val def: Int,
        val mdef: Int,
        val baseExp: Int,
        val jobExp: Int,
        val str: Int,
        val agi: Int,
        val vit: Int,
        val int: Int,
        val dex: Int,
        val luk: Int,
        val size: String,
        val race: String,
        val element: String,
        val elementLevel: Int,
        val drops: List<Drop>,
        val mvpDrops: List<Drop>,
        val spawns: List<Spawn>,
    ) {
        /**
         * Sums the spawn counts, or 0 when there are no spawns; for example, spawns of 5 and 3
         * give 8.
         */
        val spawnTotal: Int get() = spawns.sumOf { it.count }
    }

    /** One mob that drops a given item. */
    data class Dropper(
        val mobId: Int,
        val rate: Int,
        val mobName: String,
    )

    /**
     * Read without the lock by ensureLoaded and isReady. It is set true even when no source was
     * found, so a missing compendium is not retried until refreshFromServer.
     */
    private val loaded = AtomicBoolean(false)
    /**
     * Mutated only inside synchronized(this), and read by mob under the same lock.
     */
    private val byId = HashMap<Int, MobInfo>()
    /**
     * Holds only items with at least one dropper whose mob id is in byId.
     */
    private val droppedBy = HashMap<Int, List<Dropper>>()

    @Volatile
    private var sourceLabel: String = "none"

    fun ensureLoaded() {
        // Fast path that skips the lock once a load has finished.
        if (loaded.get()) return
        synchronized(this) {
            // Re-check inside the lock, since another thread may have finished loading while this
            // one waited.
            if (loaded.get()) return
            loadInternal(forceHttp = false)
            loaded.set(true)
        }
    }

    /**
     * Clears the cached {@value REMOTE_PATH} file and reloads it, forcing a fresh fetch.
     */
    fun refreshFromServer(): Boolean {
        // Holding the lock for the whole reload makes mob and droppedBy block until the new maps
        // are filled.
        synchronized(this) {
            clearCacheFile()
            byId.clear()
            droppedBy.clear()
            loaded.set(false)
            loadInternal(forceHttp = true)
            loaded.set(true)
            // True only if at least one mob was parsed, whether it came from the CDN or the APK
            // fallback.
            return byId.isNotEmpty()
        }
    }

    private fun clearCacheFile() {
        // Any error while deleting is ignored, and the tracker entry is cleared either way.
        try {
            val f = File(dataStore.cacheRoot(), REMOTE_PATH)
            if (f.isFile) f.delete()
        } catch (_: Throwable) {
        }
        MissingResourceTracker.clearPath(REMOTE_PATH)
    }

    /**
     * Stays false after a load that found no mobs, even though loaded is true.
     */
    fun isReady(): Boolean = loaded.get() && byId.isNotEmpty()

    fun source(): String = sourceLabel

    fun mob(id: Int): MobInfo? {
        ensureLoaded()
        return synchronized(this) { byId[id] }
    }

    fun droppedBy(itemId: Int): List<Dropper> {
        ensureLoaded()
        return synchronized(this) { droppedBy[itemId].orEmpty() }
    }

    private fun loadInternal(forceHttp: Boolean) {
        byId.clear()
        droppedBy.clear()
        sourceLabel = "none"
        // Tries the CDN cache first, then the asset. If both return null, the maps stay empty, the
        // label stays "none", and parseJson is skipped. A JSON error thrown by parseJson escapes
        // before loaded is set, so the next ensureLoaded tries again.
        val json = readRemoteJson(forceHttp)
            ?: readAssetFallback()
            ?: run {
                Log.w(TAG, "compendium mobs unavailable (CDN + APK)")
                return
            }
        parseJson(json)
    }

    private fun readRemoteJson(forceHttp: Boolean): String? {
        if (forceHttp) clearCacheFile()
        // A null result from ensureFile falls through to the APK asset.
        val file = dataStore.ensureFile(REMOTE_PATH, true) ?: return null
        return try {
            val text = file.readText(Charsets.UTF_8)
            // The label is set only after the file was read in full.
            sourceLabel = "cdn"
            Log.i(TAG, "loaded compendium from CDN (${file.length()} bytes)")
            text
        } catch (t: Throwable) {
            Log.w(TAG, "read CDN compendium failed: ${t.message}")
            null
        }
    }

    private fun readAssetFallback(): String? {
        return try {
            val text = context.assets.open(ASSET_FALLBACK).bufferedReader(Charsets.UTF_8).use { it.readText() }
            sourceLabel = "apk"
            Log.i(TAG, "loaded compendium from APK fallback")
            text
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseJson(text: String) {
        val root = JSONObject(text)
        val mobsJson = root.optJSONObject("mobs") ?: JSONObject()
        var keys = mobsJson.keys()
        while (keys.hasNext()) {
            val idKey = keys.next()
            // Keys that are not numeric are skipped.
            val id = idKey.toIntOrNull() ?: continue
            val m = mobsJson.optJSONObject(idKey) ?: continue
            val atk = m.optJSONArray("atk")
            val exp = m.optJSONArray("exp")
            val drops = parseDrops(m.optJSONArray("drops"), mvp = false)
            val mvpDrops = parseDrops(m.optJSONArray("mvp"), mvp = true)
            val spawns = mutableListOf<Spawn>()
            val spawnsArr = m.optJSONArray("spawns")
            if (spawnsArr != null) {
                for (i in 0 until spawnsArr.length()) {
                    val row = spawnsArr.optJSONArray(i) ?: continue
                    // Each row is [mapName, count]. Rows with a blank map name or a count of 0 or
                    // less are dropped.
                    if (row.length() < 2) continue
                    val map = row.optString(0).trim()
                    val count = row.optInt(1)
                    if (map.isNotEmpty() && count > 0) spawns.add(Spawn(map, count))
                }
            }
            // Missing fields get defaults. A blank name becomes "Mob 12" for id 12. The atk array
            // is read as [min, max] and exp as [base, job], and each value is 0 when the array is
            // absent.
            byId[id] = MobInfo(
                id = id,
                name = m.optString("n").ifBlank { "Mob $id" },
                aegisName = m.optString("a"),
                level = m.optInt("lv", 1),
                hp = m.optInt("hp", 1),
                atkMin = atk?.optInt(0) ?: 0,
                atkMax = atk?.optInt(1) ?: 0,
                def = m.optInt("def"),
                mdef = m.optInt("mdef"),
                baseExp = exp?.optInt(0) ?: 0,
                jobExp = exp?.optInt(1) ?: 0,
                str = m.optInt("str", 1),
                agi = m.optInt("agi", 1),
                vit = m.optInt("vit", 1),
                int = m.optInt("int", 1),
                dex = m.optInt("dex", 1),
                luk = m.optInt("luk", 1),
                size = m.optString("size", "Small"),
                race = m.optString("race", "Formless"),
                element = m.optString("ele", "Neutral"),
                elementLevel = m.optInt("elv", 1),
                drops = drops,
                mvpDrops = mvpDrops,
                spawns = spawns,
            )
        }

        // Each row is [mobId, rate]. For example, item 501 with [[1002,7000],[9999,50]], where
        // only mob 1002 exists, keeps one Dropper named after mob 1002.
        val dropped = root.optJSONObject("droppedBy") ?: JSONObject()
        keys = dropped.keys()
        while (keys.hasNext()) {
            val itemKey = keys.next()
            val itemId = itemKey.toIntOrNull() ?: continue
            val arr = dropped.optJSONArray(itemKey) ?: continue
            val out = mutableListOf<Dropper>()
            for (i in 0 until arr.length()) {
                val row = arr.optJSONArray(i) ?: continue
                if (row.length() < 2) continue
                val mobId = row.optInt(0)
                val rate = row.optInt(1)
                val mob = byId[mobId]
                if (mob != null) out.add(Dropper(mobId, rate, mob.name))
            }
            if (out.isNotEmpty()) droppedBy[itemId] = out
        }
        Log.i(TAG, "parsed ${byId.size} mobs, ${droppedBy.size} item drop indexes (source=$sourceLabel)")
    }

    /**
     * A row is kept only when both its item id and its rate are positive, and each Drop carries
     * the given mvp flag.
     */
    private fun parseDrops(arr: JSONArray?, mvp: Boolean): List<Drop> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Drop>()
        for (i in 0 until arr.length()) {
            val row = arr.optJSONArray(i) ?: continue
            if (row.length() < 2) continue
            val itemId = row.optInt(0)
            val rate = row.optInt(1)
            if (itemId > 0 && rate > 0) out.add(Drop(itemId, rate, mvp))
        }
        return out
    }

    companion object {
        private const val TAG = "MobCompendium"
        const val REMOTE_PATH = "compendium/mobs.json"
        private const val ASSET_FALLBACK = "compendium/mobs.json"

        /** Converts a per-10k drop rate to a percentage string. */
        fun formatRate(rate: Int): String {
            // Examples: 1234 gives 12.34, which is at least 10, so "12%". 300 gives "3%". 250
            // gives "2.5%". 5 gives "0.05%".
            val pct = rate / 100.0
            return when {
                pct >= 10.0 -> "%.0f%%".format(pct)
                pct == pct.toInt().toDouble() -> "%.0f%%".format(pct)
                pct >= 1.0 -> "%.1f%%".format(pct)
                else -> "%.2f%%".format(pct)
            }
        }
    }
}
