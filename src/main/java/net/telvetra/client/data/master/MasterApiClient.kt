package net.telvetra.client.data.master

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvetra.client.Config
import org.json.JSONObject

/**
 * The licence check: asks the master server whether this tenant's subscription allows play.
 * Play stays blocked unless the master explicitly answers that it is allowed.
 */
internal object MasterApiClient {
    private const val TAG = "MasterApi"
    private const val TIMEOUT_MS = 10_000

    /** The subscription record of an allowing answer. */
    data class Subscription(val status: String, val expiresAt: String?)

    /** Set only by an answer that allows play; null otherwise. */
    @Volatile
    var active: Subscription? = null
        private set

    /** Why play is blocked: the master's reason text, or "unavailable"/"network". */
    @Volatile
    var blockReason: String? = null
        private set

    fun isPlayAllowed(): Boolean = active != null

    /**
     * GETs `/api/tenants/<slug>/subscription` from the master. Only HTTP 200 with
     * `"playAllowed": true` allows play; anything else records [blockReason].
     */
    suspend fun checkSubscription(): Boolean = withContext(Dispatchers.IO) {
        active = null
        val url = "${Config.masterBaseUrl.trimEnd('/')}/api/tenants/${Config.TENANT_SLUG}/subscription"
        val body = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    blockReason = "unavailable"
                    return@withContext false
                }
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "subscription check failed: ${t.message}")
            blockReason = "network"
            return@withContext false
        }
        val json = runCatching { JSONObject(body) }.getOrNull()
        // Only a real JSON true counts: "true" as text, 1 or a missing field all block.
        if (json == null || json.opt("playAllowed") != true) {
            blockReason = json?.optString("reason")?.takeIf { it.isNotBlank() } ?: "unavailable"
            return@withContext false
        }
        blockReason = null
        active = Subscription(
            status = json.optString("status", "active"),
            expiresAt = json.optString("expiresAt").takeIf { it.isNotBlank() },
        )
        true
    }
}
