package net.telvetra.client.audio

import android.media.MediaPlayer
import android.util.Log
import java.util.concurrent.Executors
import net.telvetra.client.data.RemoteDataStore

/** Looping background music from the data store's `BGM/` folder, one track at a time. */
class BgmPlayer(private val dataStore: RemoteDataStore) {

    // Fetching may download; all player work runs on this one thread, so play/stop keep order.
    private val io = Executors.newSingleThreadExecutor()
    private var player: MediaPlayer? = null
    private var track: String? = null

    /** The login screen's track; calls while it already plays leave it running. */
    fun playLogin() = play(LOGIN_TRACK)

    fun stop() {
        io.execute { release() }
    }

    private fun play(path: String) {
        io.execute {
            if (track == path && player?.isPlaying == true) return@execute
            release()
            val file = dataStore.ensureFile(path) ?: return@execute
            // A damaged or unsupported file only loses the music.
            val mp = MediaPlayer()
            try {
                mp.setDataSource(file.path)
                mp.isLooping = true
                mp.prepare()
                mp.start()
                player = mp
                track = path
            } catch (e: Exception) {
                Log.w(TAG, "bgm $path: $e")
                mp.release()
            }
        }
    }

    private fun release() {
        player?.release()
        player = null
        track = null
    }

    private companion object {
        const val TAG = "BgmPlayer"
        const val LOGIN_TRACK = "BGM/01.mp3"
    }
}
