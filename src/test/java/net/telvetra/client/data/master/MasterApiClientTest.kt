/*
 * Checks that MasterApiClient refuses play whenever the subscription endpoint does not clearly
 * allow it. Each case points the shared Config.masterBaseUrl at a local address. assertRefused
 * then checks the four results the client exposes together. A closed port gives the reason
 * "network". An explicit refusal passes the server's own reason through. A malformed answer or an
 * error status gives "unavailable".
 */
package net.telvetra.client.data.master

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import net.telvetra.client.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MasterApiClientTest {

    /**
     * checkSubscription runs first because isPlayAllowed, active and blockReason are read from the
     * state that call leaves behind.
     */
    private fun assertRefused(reason: String) {
        assertFalse(runBlocking { MasterApiClient.checkSubscription() })
        assertFalse(MasterApiClient.isPlayAllowed())
        assertNull(MasterApiClient.active)
        assertEquals(reason, MasterApiClient.blockReason)
    }

    @Test
    fun refusesWhenNothingAnswers() {
        // The socket binds an ephemeral loopback port and is closed straight away, so nothing
        // listens there and the connection is refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        Config.masterBaseUrl = "http://127.0.0.1:$port"
        assertRefused("network")
    }

    @Test
    fun refusesEveryAnswerThatDoesNotAllowPlay() {
        // status and body are read by the handler on every request, so each step changes the
        // answer without restarting the server.
        var status = 200
        var body = ""
        val paths = ArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                paths.add(ex.requestURI.path)
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
                ex.close()
            }
            start()
        }
        try {
            Config.masterBaseUrl = "http://127.0.0.1:${server.address.port}/"
            body = """{"playAllowed": false, "status": "expired", "reason": "Subscription expired"}"""
            assertRefused("Subscription expired")
            // Only a JSON true allows play: text, a bare status or no JSON at all do not.
            body = """{"playAllowed": "true", "status": "active"}"""
            assertRefused("unavailable")
            body = "<html>ok</html>"
            assertRefused("unavailable")
            // A 503 is refused even though its body says playAllowed true, so both the HTTP status
            // and the JSON value must pass.
            status = 503
            body = """{"playAllowed": true}"""
            assertRefused("unavailable")
            // distinct().single() fails if any of the four checks hit a different path.
            assertEquals("/api/tenants/${Config.TENANT_SLUG}/subscription", paths.distinct().single())
        } finally {
            server.stop(0)
        }
    }
}
