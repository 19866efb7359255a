/*
 * Runs the tunnel core against local servers in four cases. It makes a full connect through a
 * v2ray VLESS server with traffic over the SOCKS port, probes the latency of a live and a dead
 * server, and makes a start attempt that the service ends before reporting. It also checks the
 * target string of a DNS check for an IPv6 resolver. Connect tests go through the shared
 * controller and Loopback.hosted, which delivers service intents, while the start test sends the
 * service event itself.
 */
package cloud.raldaza.app.vpn

import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.vpn.Loopback.url
import cloud.raldaza.app.vpn.state.ConnectResult
import cloud.raldaza.app.vpn.state.ServerRef
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.app.vpn.state.VpnCommand
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.app.vpn.state.connectAndAwait
import cloud.raldaza.stubs.ShadowVpnServiceBuilder
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnCoreEndToEndTest {

    private val app = RuntimeEnvironment.getApplication().also(Loopback::useStubCore)

    private fun vless(server: Loopback.VlessServer, port: Int = server.port) = ServerConfig(
        protocol = Protocol.VLESS, name = "Loop", address = "127.0.0.1", port = port, uuid = server.uuid,
    )

    @Test
    fun connectProxiesThroughTheCoreAndDisconnects() = Loopback.VlessServer().use { server ->
        val site = Loopback.http("через туннель")
        val socksPort = Loopback.freePort()
        val config = File(app.filesDir, "xray-config.json").apply {
            writeText(XrayConfigGenerator().generate(vless(server), listOf("127.0.0.1"), socksPort))
        }
        val controller = VpnControllerHolder.get(app)

        val result = Loopback.hosted(app) {
            controller.connectAndAwait(ServerRef("k", "Loop"), TunnelSpec(config.absolutePath, "Loop", socksPort))
        }
        assertEquals(ConnectResult.Connected(socksPort), result)
        assertTrue(controller.state.value is VpnState.Connected)
        // Fetches the site through the tunnel's SOCKS port. Getting its body back means the
        // request passed through the core, the VLESS server and its freedom outbound.
        val text = (URL(site.url()).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))))
            .getInputStream().use { it.readBytes().decodeToString() }
        assertEquals("через туннель", text)
        // While connected the session is saved with this config path, and after the disconnect
        // below nothing is restored.
        assertEquals(config.absolutePath, VpnSessionStore(app).restore()?.configPath)
        // The VPN builder was told to disallow exactly the app's own package.
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.lastDisallowed)
        assertNotNull("SOCKS-вход под паролем", LocalSocks.credentialsIn(config))

        Loopback.hosted(app) {
            controller.dispatch(VpnCommand.Disconnect("user"))
            while (controller.state.value != VpnState.Disconnected) delay(20)
        }
        assertNull(VpnSessionStore(app).restore())
        site.stop(0)
    }

    @Test
    fun probePingsALiveServerAndReportsADeadOne() = Loopback.VlessServer().use { server ->
        val site = Loopback.http()
        val probe = XrayProbe(app)
        val live = Loopback.hosted(app) { probe.pingServerAtIndex(vless(server), emptyList(), 1, site.url()) }
        val dead = Loopback.hosted(app) {
            // A free port with nothing behind it, and a single sample keeps the failing probe
            // short.
            probe.pingServerAtIndex(vless(server, port = Loopback.freePort()), emptyList(), 2, site.url(), sampleCount = 1)
        }
        // A live ping needs a latency, and its error, if any, becomes the assert message.
        assertNotNull(live.error, live.latencyMs)
        assertNull(dead.latencyMs)
        assertNotNull(dead.error)
        site.stop(0)
    }

    @Test
    fun startEndsWhenTheServiceStopsBeforeReporting() {
        // No host delivers the intent here: the service's outcome is the test's to send.
        val start = runBlocking(Dispatchers.Default) {
            // Starts with a config path that does not exist, and runCatching keeps the outcome as
            // a Result.
            val attempt = async { runCatching { ServiceVpnTransport(app).start(TunnelSpec("/нет", "Loop", Loopback.freePort())) } }
            // The service's own stop (VPN permission revoked, say) before it reported this attempt.
            while (shadowOf(app).peekNextStartedService() == null) delay(10)
            VpnServiceBridge.emit(ServiceEvent.Stopped)
            // The start must end within 5 s of the stop event, with a VpnTransportException.
            withTimeout(5_000) { attempt.await() }
        }
        assertTrue(start.exceptionOrNull().toString(), start.exceptionOrNull() is VpnTransportException)
    }

    @Test
    fun dnsCheckTakesABareIpv6ResolverWhole() {
        // Nothing listens on the SOCKS port, so the check fails; only the line it logs matters.
        runCatching { runBlocking { XrayProbe(app).checkDnsTcpViaSocks(listOf("2001:db8::1"), Loopback.freePort(), 500) } }
        // The resolver address is kept whole, with :53 appended, and not split at its last colon.
        assertTrue(CoreLogStore.appText(), "targets=2001:db8::1:53" in CoreLogStore.appText())
    }
}
