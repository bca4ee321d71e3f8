package net.telvetra.client

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import net.telvetra.client.data.AppUpdateInfo
import net.telvetra.client.data.thor.ThorArchive
import net.telvetra.client.data.thor.ThorPaths
import net.telvetra.client.data.thor.ThorPlist
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume

/** Reads a URL as bytes; null when it can't be had. */
private fun fetchBytes(url: String): ByteArray? = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 30_000
    try {
        if (conn.responseCode != HttpURLConnection.HTTP_OK) null else conn.inputStream.use { it.readBytes() }
    } finally {
        conn.disconnect()
    }
}.getOrNull()

/**
 * Checks the update manifest. A newer version shows its notes with an Update button; an optional
 * update also offers Later, which returns, while a mandatory one never returns.
 */
internal suspend fun MainActivity.checkAppUpdate() {
    val info = withContext(Dispatchers.IO) {
        val json = fetchBytes(AppUpdateInfo.manifestUrl(Config.updateBaseUrl, UPDATE_MANIFEST))
            ?: return@withContext null
        val parsed = runCatching { AppUpdateInfo.parse(String(json, Charsets.UTF_8)) }.getOrNull()
            ?: return@withContext null
        if (!AppUpdateInfo.isNewer(parsed.versionCode, BuildConfig.VERSION_CODE)) return@withContext null
        val notes = fetchBytes(AppUpdateInfo.manifestUrl(Config.updateBaseUrl, parsed.notesPath))
        if (notes != null) parsed.withNotes(String(notes, Charsets.UTF_8)) else parsed
    } ?: return
    suspendCancellableCoroutine { cont ->
        val builder = AlertDialog.Builder(this)
            .setTitle("Update ${info.versionCode}")
            .setMessage(info.notes)
            .setCancelable(false)
            .setPositiveButton("Update", null)
        if (!info.mandatory) builder.setNegativeButton("Later") { _, _ -> cont.resume(Unit) }
        val dialog = builder.show()
        // The Update button keeps the dialog open, so a mandatory update offers no way past it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val url = AppUpdateInfo.apkUrl(Config.updateBaseUrl, info.downloadPath)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}

/**
 * Applies every patch of the patch list above the recorded id, in order, recording each id once
 * its files are in place. An unreachable patch server, or a patch that can't be read, leaves what
 * is already there.
 */
internal suspend fun MainActivity.runPatcher() = withContext(Dispatchers.IO) {
    val base = Config.patchBaseUrl.trimEnd('/')
    val list = fetchBytes("$base/${BuildConfig.TENANT_PATCH_LIST_FILE}") ?: return@withContext
    val progress = File(filesDir, BuildConfig.TENANT_PATCH_PROGRESS_FILE)
    val done = runCatching { progress.readText().trim().toInt() }.getOrDefault(0)
    val root = dataStore.cacheRoot()
    for (patch in ThorPlist.parse(String(list, Charsets.UTF_8))) {
        if (patch.id <= done) continue
        val bytes = fetchBytes("$base/${patch.fileName}") ?: return@withContext
        val archive = runCatching { ThorArchive.open(bytes) }.getOrNull() ?: return@withContext
        for (entry in archive.entries) {
            val target = ThorPaths.resolve(entry.relativePath) ?: continue
            val dir = when (target.root) {
                ThorPaths.Root.Data, ThorPaths.Root.Files -> root
                ThorPaths.Root.System -> File(root, "System")
                ThorPaths.Root.Bgm -> File(root, "BGM")
                ThorPaths.Root.Skip -> continue
            }
            val out = File(dir, target.relativePosix)
            if (entry.isRemoved) {
                out.delete()
            } else {
                // An entry that can't be read ends the patch step as an unopenable archive does.
                val content = runCatching { archive.readContent(entry) }.getOrNull() ?: return@withContext
                out.parentFile?.mkdirs()
                out.writeBytes(content)
            }
        }
        progress.writeText(patch.id.toString())
    }
}

private const val UPDATE_MANIFEST = "update.json"
