/*
 * Tests HealthReporter in three cases: the link hash, a manual report round against a loopback
 * panel, and a manual request made while a round holds the lock. The panel serves a subscription
 * of two unreachable links, takes the POSTed report, answers 404 for a second subscription and 204
 * for the check URL. Every /asks response carries a raldaza-health-report header. After one
 * sendNow the report is decoded, the reporter's log is read and the gone: keys in its preferences
 * are listed.
 */
package cloud.raldaza.app.vpn.health

import android.content.Context
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.model.SubscriptionInfo
import cloud.raldaza.app.data.parser.SubscriptionParser
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.vpn.Loopback
import cloud.raldaza.app.vpn.Loopback.url
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthReporterTest {

    private val app = RuntimeEnvironment.getApplication().also(Loopback::useStubCore)

    @Test
    fun linkHashTellsTwoLinksApart() {
        assertNotEquals(HealthCodec.linkHash("vless://a@example.org:443#A"), HealthCodec.linkHash("vless://b@example.org:443#B"))
    }

    @Test
    fun manualRoundPostsAReportAndA404MarksOnlyThatSubscriptionGone() {
        // Servers nobody listens for: each probe fails, and each still gets its entry.
        val links = (1..2).map { "vless://${UUID.randomUUID()}@127.0.0.1:${Loopback.freePort()}?encryption=none#S$it" }
        val reports = mutableListOf<String>()
        val panel = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/asks") { ex ->
                val body = when {
                    // POST bodies are kept as received and decoded after the round.
                    ex.requestMethod == "POST" -> "".also { reports += ex.requestBody.readBytes().decodeToString() }
                    // JSON requests get an empty array, and other GETs get the links, one per
                    // line, as a subscription body.
                    ex.requestHeaders.getFirst("Accept").orEmpty().contains("json") -> "[]"
                    else -> links.joinToString("\n")
                }.toByteArray()
                ex.responseHeaders.add("raldaza-health-report", "900")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            createContext("/unknown") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
            createContext("/check") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
            start()
        }
        app.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE).edit().putString("check_url", panel.url("/check")).commit()
        SubscriptionRepository(app).saveSubscriptions(
            listOf(
                Subscription(panel.url("/asks"), "Asks", dns = "127.0.0.1"),
                // Asked for reports before; its panel no longer knows it.
                Subscription(
                    panel.url("/unknown"), "Unknown", dns = "127.0.0.1",
                    servers = listOfNotNull(SubscriptionParser().parseServer(links[0])), info = SubscriptionInfo(healthReportSec = 900),
                ),
            ),
        )

        runBlocking { HealthReporter.sendNow(app) }

        // Exactly one POST arrived, and its body is URL-safe base64 of gzip-compressed JSON.
        val report = JSONObject(GZIPInputStream(Base64.getUrlDecoder().decode(reports.single()).inputStream()).readBytes().decodeToString())
        assertEquals(2, report.getJSONArray("results").length())
        // The first two log entries: the 404 subscription was rejected and the other was sent.
        assertEquals(listOf("Unknown" to "rejected", "Asks" to "sent"), HealthReporter.log.value.take(2).map { it.sub to it.status })
        val gone = HealthReporter.prefs(app).all.keys.filter { it.startsWith("gone:") }
        // Only the 404 subscription is marked gone. Its key is the first 16 characters of the link
        // hash of its schedule key.
        assertEquals(listOf("gone:" + HealthCodec.linkHash(HealthCodec.scheduleKey(panel.url("/unknown"))).take(16)), gone)
        panel.stop(0)
    }

    @Test
    fun manualRequestMadeWhileTheLoopRunsARoundIsKeptForIt() = runBlocking {
        // The loop takes a first request, then waits in its round for the lock the test holds.
        HealthReporter.roundMutex.withLock {
            HealthReporter.manualRequests.tryEmit(Unit)
            // The replay cache empties once the loop has taken the first request.
            withTimeout(30_000) { while (HealthReporter.manualRequests.replayCache.isNotEmpty()) delay(20) }
            // Nobody waits for requests now.
            HealthReporter.manualRequests.tryEmit(Unit)
            // With the loop parked on the lock, the second request stays in the replay cache, so
            // first() gets it at once.
            assertNotNull(withTimeoutOrNull(1_000) { HealthReporter.manualRequests.first() })
            // Leaves no pending request in the shared HealthReporter for later tests.
            HealthReporter.manualRequests.resetReplayCache()
        }
    }
}
