/*
 * Drives VpnViewModel end to end under Robolectric: adding subscriptions from a loopback HTTP
 * server, connecting to a local v2ray VLESS server, fetching geo bases through the tunnel, pinging
 * servers and persisting a setting. The app's native library directory points at stubs/xray, and
 * Loopback.hosted delivers service intents to RaldazaVpnService on the main looper while the test
 * polls state on a background coroutine. Results are checked both in uiState and where other code
 * reads them: SubscriptionRepository, the controller from VpnControllerHolder and the vpn_settings
 * preferences. Connect tests wait for the controller to reach Disconnected before they end.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.ui.ReconnectPriority
import cloud.raldaza.app.vpn.GeoAssets
import cloud.raldaza.app.vpn.Loopback
import cloud.raldaza.app.vpn.Loopback.url
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.stubs.ShadowVpnServiceBuilder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnViewModelTest {

    private val app = RuntimeEnvironment.getApplication().also(Loopback::useStubCore)

    /**
     * Passing another port gives a config with the live server's uuid at a port where nothing
     * listens.
     */
    private fun vless(server: Loopback.VlessServer, port: Int = server.port, name: String = "Loop") = ServerConfig(
        protocol = Protocol.VLESS, name = name, address = "127.0.0.1", port = port, uuid = server.uuid,
    )

    /**
     * The URL doubles as the title, and the URL is what pingSubscription and pingingSubscriptions
     * use to name a subscription.
     */
    private fun subscription(vararg servers: ServerConfig, url: String = "http://127.0.0.1/sub") =
        Subscription(url = url, title = url, dns = "127.0.0.1", servers = servers.toList())

    /** Waits (doing the host's part) until [done] holds for the view model's state. */
    private fun VpnViewModel.await(done: (VpnUiState) -> Boolean) = Loopback.hosted(app) {
        // Polls every 20 ms, and Loopback.hosted fails with "timed out" after its default 30 s.
        while (!done(uiState.value)) delay(20)
    }

    @Test
    fun addSubscriptionDownloadsAndPersistsItOrEndsInTheError() {
        val uuid = "00000000-0000-4000-8000-000000000001"
        // Subscription text: a #dns header line, then two VLESS links named A and B. The test
        // never connects to them, so nothing needs to listen on their ports.
        val site = Loopback.http(
            "#dns: 127.0.0.1\n" +
                "vless://$uuid@127.0.0.1:1001?type=tcp&security=none#A\n" +
                "vless://$uuid@127.0.0.1:1002?type=tcp&security=none#B\n",
        )
        val missing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Answers every path with a 404 and no body (length -1).
            createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        val vm = VpnViewModel(app)

        vm.addSubscription(site.url("/sub"))
        vm.await { it.addFlow.status != AddSubscriptionFlow.Status.LOADING }
        assertEquals(AddSubscriptionFlow.Status.SUCCESS, vm.uiState.value.addFlow.status)
        assertEquals(2, vm.uiState.value.addFlow.serverCount)
        assertEquals(listOf("A", "B"), vm.uiState.value.subscriptions.single().servers.map { it.name })
        // A fresh repository reads the same two servers, so the subscription was persisted and not
        // only held in uiState.
        assertEquals(listOf("A", "B"), SubscriptionRepository(app).subscriptions.single().servers.map { it.name })

        // A blank URL and a 404 must both end in ERROR with a message, and the assert message
        // names the input that failed.
        for (bad in listOf(" ", missing.url("/sub"))) {
            vm.addSubscription(bad)
            vm.await { it.addFlow.status != AddSubscriptionFlow.Status.LOADING }
            assertEquals(bad, AddSubscriptionFlow.Status.ERROR, vm.uiState.value.addFlow.status)
            assertNotNull(vm.uiState.value.addFlow.message)
        }
        // Failed adds persist nothing, so only the first subscription is stored.
        assertEquals(1, SubscriptionRepository(app).subscriptions.size)
        site.stop(0)
        missing.stop(0)
    }

    @Test
    fun selectedServerConnectsAndDisconnects() = Loopback.VlessServer().use { server ->
        val sub = subscription(vless(server))
        SubscriptionRepository(app).saveSubscriptions(listOf(sub))
        val vm = VpnViewModel(app)

        vm.selectServer(app, sub, sub.servers.single())
        vm.connect(app)
        vm.await { it.connectionState == ConnectionState.CONNECTED }
        // The controller is connected to the server whose key is serverPingKey of the selected
        // subscription and server, and the same key is saved as last_selected_server_key.
        assertEquals(serverPingKey(sub, sub.servers.single()), (VpnControllerHolder.get(app).state.value as VpnState.Connected).server.key)
        assertEquals(
            vm.uiState.value.selectedServerKey,
            app.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE).getString("last_selected_server_key", null),
        )
        // The session start time can arrive after CONNECTED, so it is awaited on its own, and
        // disconnect must clear it.
        vm.await { it.sessionStartedAtRealtime != null }

        vm.disconnect(app)
        vm.await { it.connectionState == ConnectionState.DISCONNECTED && it.sessionStartedAtRealtime == null }
        // Also waits for the shared controller to reach Disconnected, not only the view model's
        // state.
        Loopback.hosted(app) { while (VpnControllerHolder.get(app).state.value != VpnState.Disconnected) delay(20) }
        assertTrue(!vm.uiState.value.hasConnectionError)
    }

    @Test
    fun tunnelOnAConfigWithAGeoRuleFetchesTheGeoBasesThroughItsSocksPort() {
        // Вместо зеркал: всё, что уходит с loopback-сервера, попадает сюда.
        val mirror = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { soTimeout = 20_000 }
        // Every outbound connection of the VLESS server, whatever host it names, lands on the
        // mirror socket, which gives up accepting after 20 s.
        Loopback.VlessServer(redirectTo = mirror.localPort).use { server ->
            // Крошечная geoip.dat с одной записью PRIVATE: правилу есть что загрузить, а базы всё ещё не годны.
            File(GeoAssets.dir()).apply { mkdirs() }.resolve("geoip.dat")
                .writeBytes(byteArrayOf(10, 19, 10, 7) + "PRIVATE".toByteArray() + byteArrayOf(18, 8, 10, 4, 10, 0, 0, 0, 16, 8))
            // A raw Xray config whose routing rule uses geoip:private, so connecting with it gives
            // the app a geo base to fetch.
            val raw = """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":${server.port},
                "users":[{"id":"${server.uuid}","encryption":"none"}]}]}},{"tag":"direct","protocol":"freedom"}],
                "routing":{"rules":[{"type":"field","ip":["geoip:private"],"outboundTag":"direct"}]}}"""
            val sub = subscription(vless(server).copy(name = "Geo", rawXrayConfig = raw))
            SubscriptionRepository(app).saveSubscriptions(listOf(sub))
            val vm = VpnViewModel(app)

            vm.selectServer(app, sub, sub.servers.single())
            vm.connect(app)
            vm.await { it.connectionState == ConnectionState.CONNECTED }
            // Reads the first chunk the tunnel delivered. ISO-8859-1 maps each byte to one char,
            // so binary TLS or HTTP bytes decode without loss.
            val hello = mirror.accept().use { s -> ByteArray(4096).let { String(it, 0, s.getInputStream().read(it), Charsets.ISO_8859_1) } }
            // The host name in that first chunk shows the geo base download went out through the
            // tunnel's VLESS server.
            assertTrue(hello, "cdn.jsdelivr.net" in hello)
            mirror.close()
            vm.disconnect(app)
            Loopback.hosted(app) { while (VpnControllerHolder.get(app).state.value != VpnState.Disconnected) delay(20) }
        }
    }

    @Test
    fun pingSubscriptionFillsResultsAndErrors() = Loopback.VlessServer().use { server ->
        val site = Loopback.http()
        // The second server keeps the live server's uuid but uses a free port, so its ping fails.
        val mixed = subscription(vless(server), vless(server, Loopback.freePort(), "Dead"))
        // Every ping of this sweep fails: its errors must still reach the state.
        val deadOnly = subscription(vless(server, Loopback.freePort(), "Dead"), url = "http://127.0.0.1/dead")
        SubscriptionRepository(app).saveSubscriptions(listOf(mixed, deadOnly))
        val vm = VpnViewModel(app)
        // Pings fetch this loopback site, and exit resolution on ping is turned off.
        vm.setCheckUrl(site.url())
        vm.setResolveExitOnPing(false)

        vm.pingSubscription(mixed.url)
        vm.pingSubscription(deadOnly.url)
        // Both subscriptions are marked as pinging as soon as the calls return, before any ping
        // completes.
        assertEquals(setOf(mixed.url, deadOnly.url), vm.uiState.value.pingingSubscriptions)
        vm.await { it.pingingSubscriptions.isEmpty() }

        val (live, dead) = serverPingKeys(mixed)
        val state = vm.uiState.value
        // The live server must have a result, and its error, if any, becomes the assert message.
        assertNotNull(state.serverPingErrors[live], state.pingResults[live])
        assertNull(state.serverPingErrors[live])
        assertNotNull(state.serverPingErrors[dead])
        assertNotNull(state.serverPingErrors[serverPingKeys(deadOnly).single()])
        site.stop(0)
    }

    @Test
    fun settingSurvivesANewViewModelWhereVpnClassesReadIt() {
        VpnViewModel(app).setReconnectPriority(ReconnectPriority.STAY)

        assertEquals(ReconnectPriority.STAY, VpnViewModel(app).uiState.value.reconnectPriority)
        // The enum is stored as the lowercase string "stay" under reconnect_priority in
        // vpn_settings.
        assertEquals("stay", app.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE).getString("reconnect_priority", null))
    }
}
