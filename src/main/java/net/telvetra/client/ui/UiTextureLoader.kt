package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvetra.client.data.RemoteDataStore

/**
 * Loads UI art from the data store's UI texture folder (paths such as
 * "basic_interface/sys_close_off.bmp" are relative to it) and keeps each decoded bitmap in memory,
 * so windows that open again reuse the same bitmap.
 */
class UiTextureLoader(private val dataStore: RemoteDataStore) {

    private val cache = ConcurrentHashMap<String, Bitmap>()

    /** The decoded bitmap, or null when the file can't be had or decoded; misses are not cached. */
    suspend fun load(path: String): Bitmap? {
        cache[path]?.let { return it }
        // ensureFile may download, so the lookup and the decode run on the IO dispatcher.
        val bmp = withContext(Dispatchers.IO) { resolveFile(path)?.let(::decode) } ?: return null
        cache[path] = bmp
        return bmp
    }

    /** The small inventory icon of the item whose resource name is [name]. */
    suspend fun loadItemIcon(name: String): Bitmap? = load("item/$name.bmp")

    /** Drops the cached bitmaps, so art that changed on disk (a skin change) is read again. */
    fun clearCache() = cache.clear()

    /** The local file of a UI texture, downloading it when missing; blocking. */
    fun resolveFile(rel: String): File? = dataStore.ensureFile(UI_DIR + rel)

    private fun decode(file: File): Bitmap? = when (file.extension.lowercase()) {
        // BMP art uses magenta as its transparent colour, which UiBmp keys out.
        "bmp" -> UiBmp.decode(file)
        "tga" -> TgaBitmap.decode(file, false)
        else -> BitmapFactory.decodeFile(file.path)
    }

    private companion object {
        const val UI_DIR = "texture/유저인터페이스/"
    }
}
