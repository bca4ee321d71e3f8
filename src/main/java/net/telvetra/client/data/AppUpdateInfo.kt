/*
 * Parses an update manifest from JSON into an immutable record and builds absolute URLs for the
 * manifest and the APK from a base URL. The `parse` method validates the download path and fills
 * in defaults. The `withNotes` method returns a copy carrying separately fetched notes text.
 */
package net.telvetra.client.data

import org.json.JSONObject

/**
 * App update manifest, parsed from JSON.
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val downloadPath: String,
    val mandatory: Boolean,
    val notes: String,
    val notesPath: String = DEFAULT_NOTES_PATH,
) {
    fun withNotes(text: String): AppUpdateInfo = copy(notes = text.trim())

    companion object {
        const val DEFAULT_NOTES_PATH = "conf/CHANGELOG.txt"

        // Throws the org.json exception when `version_code` or `download_path` is missing, and
        // throws IllegalArgumentException when `download_path` is only whitespace.
        fun parse(json: String): AppUpdateInfo {
            val o = JSONObject(json)
            val download = o.getString("download_path").trim()
            if (download.isEmpty()) {
                throw IllegalArgumentException("download_path is empty")
            }
            // A missing or blank `notes_path` falls back to the default path.
            val notesPath = o.optString("notes_path", DEFAULT_NOTES_PATH).trim()
                .ifEmpty { DEFAULT_NOTES_PATH }
            return AppUpdateInfo(
                versionCode = o.getInt("version_code"),
                downloadPath = download,
                mandatory = o.optBoolean("mandatory", false),
                notes = o.optString("notes", "").trim(),
                notesPath = notesPath,
            )
        }

        fun apkUrl(baseUrl: String, downloadPath: String): String {
            val trimmed = downloadPath.trim()
            // Absolute http or https paths, matched case-insensitively, pass through unchanged.
            if (trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true)
            ) {
                return trimmed
            }
            return baseUrl.trimEnd('/') + "/" + trimmed.trimStart('/')
        }

        fun manifestUrl(baseUrl: String, manifestPath: String): String =
            baseUrl.trimEnd('/') + "/" + manifestPath.trim().trimStart('/')

        // Equal version codes count as not newer, so no update is offered.
        fun isNewer(remoteVersionCode: Int, localVersionCode: Int): Boolean =
            remoteVersionCode > localVersionCode
    }
}
