package net.telvetra.client.data

import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import net.telvetra.client.Config

/**
 * The client's data folder ([root]), filled on demand from the data CDN at [Config.dataBaseUrl].
 */
class RemoteDataStore(private val root: File) {

    fun cacheRoot(): File = root

    /**
     * The file for [path] under the data folder, downloaded when missing or when [force] is set.
     * A failed forced fetch keeps the copy already there; null when nothing can be had.
     */
    fun ensureFile(path: String, force: Boolean = false): File? {
        val target = File(root, path)
        if (!force && target.isFile) return target
        // Known-missing paths are not asked for again: callers probe several folders per file.
        if (!force && MissingResourceTracker.isMissing(path)) return null
        if (download(path, target)) {
            MissingResourceTracker.clearPath(path)
            return target
        }
        if (target.isFile) return target
        MissingResourceTracker.note(path)
        return null
    }

    /** True only when every path is had; stops at the first that is not. */
    fun ensureFiles(paths: List<String>): Boolean = paths.all { ensureFile(it) != null }

    private fun download(path: String, target: File): Boolean {
        // Each segment is encoded on its own, so the folder slashes stay and spaces become %20.
        val encoded = path.split('/').joinToString("/") {
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }
        val url = Config.dataBaseUrl.trimEnd('/') + "/" + encoded
        var tmp: File? = null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return false
                target.parentFile?.mkdirs()
                // A temp file beside the target, renamed at the end, so readers never see half a file.
                val part = File.createTempFile(target.name, ".part", target.parentFile)
                tmp = part
                conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                if (target.exists()) target.delete()
                part.renameTo(target)
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "fetch $path failed: ${t.message}")
            false
        } finally {
            tmp?.takeIf { it.exists() }?.delete()
        }
    }

    private companion object {
        const val TAG = "RemoteDataStore"
        const val TIMEOUT_MS = 15_000
    }
}
