package net.telvetra.client.audio

import android.media.AudioAttributes
import android.media.SoundPool
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import net.telvetra.client.data.RemoteDataStore

/**
 * Short sound effects from the data store's `wav/` folder. Each file is fetched and loaded into
 * a [SoundPool] once; the call that starts the load plays it when the load completes.
 */
class WavSoundPlayer(private val dataStore: RemoteDataStore) {

    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    /** Path -> SoundPool id, set once its load has started. */
    private val ids = ConcurrentHashMap<String, Int>()
    private val ready = ConcurrentHashMap.newKeySet<Int>()

    // Fetching may download, which must stay off the UI thread; one thread keeps loads in order.
    private val io = Executors.newSingleThreadExecutor()

    init {
        pool.setOnLoadCompleteListener { p, id, status ->
            if (status == 0 && ready.add(id)) p.play(id, 1f, 1f, 1, 0, 1f)
        }
    }

    /** Play `wav/<path>`; a sound still loading is not queued again. */
    fun play(path: String) {
        ids[path]?.let { id ->
            if (id in ready) pool.play(id, 1f, 1f, 1, 0, 1f)
            return
        }
        io.execute {
            if (ids.containsKey(path)) return@execute
            // A missing file is retried on the next play (the store notes it as missing).
            val file = dataStore.ensureFile("wav/$path") ?: return@execute
            ids[path] = pool.load(file.path, 1)
        }
    }

    private companion object {
        const val MAX_STREAMS = 8
    }
}
