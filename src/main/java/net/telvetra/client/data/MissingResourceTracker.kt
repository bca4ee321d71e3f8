package net.telvetra.client.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Data paths the CDN could not provide. Callers probe several folders per file, so a path noted
 * here is not fetched again until [clearPath] (or a forced fetch) lifts it.
 */
internal object MissingResourceTracker {
    private val missing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun note(path: String) {
        missing.add(path)
    }

    fun clearPath(path: String) {
        missing.remove(path)
    }

    fun isMissing(path: String): Boolean = path in missing
}
