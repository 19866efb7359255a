/*
 * Runs one tunnel end to end under Robolectric. It parses a link, starts on a free SOCKS port,
 * fetches a loopback HTTP page through the returned endpoint, and stops. Then it checks that a
 * second tunnel fails on an occupied port without changing its state.
 */
package cloud.raldaza.fallback.api

import cloud.raldaza.app.vpn.Loopback
import cloud.raldaza.app.vpn.Loopback.url
import cloud.raldaza.fallback.parser.OlcrtcUriParser
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OlcrtcTunnelTest {

    @Test
    fun startServesSocksStopsAndRefusesBusyPort() = runBlocking {
        val site = Loopback.http("через olcrtc")
        val port = Loopback.freePort()
        val tunnel = OlcrtcTunnelFactory.create(RuntimeEnvironment.getApplication(), config = OlcrtcConfig(socksPort = port))
        // The key is 64 hex characters, the 16-character pattern repeated four times.
        val link = OlcrtcUriParser.parse("olcrtc://jazz?datachannel@room-1#${"0123456789abcdef".repeat(4)}%client-1").getOrThrow()

        val endpoint = tunnel.start(link).getOrThrow()
        // Active must carry the port given in the config, so start reports the port it bound.
        assertEquals(TunnelState.Active(SocksEndpoint(port = port)), tunnel.state.value)
        val text = URL(site.url()).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress(endpoint.host, endpoint.port)))
            .getInputStream().use { it.readBytes().decodeToString() }
        assertEquals("через olcrtc", text)

        tunnel.stop()
        assertEquals(TunnelState.Stopped, tunnel.state.value)
        // Binding port 0 keeps the chosen port held for the whole block, so the second start must
        // collide with it.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { busy ->
            val other = OlcrtcTunnelFactory.create(RuntimeEnvironment.getApplication(), config = OlcrtcConfig(socksPort = busy.localPort))
            val before = other.state.value
            assertEquals("Порт ${busy.localPort} занят", other.start(link).exceptionOrNull()?.message)
            // A refused start must leave the state exactly as it was before start.
            assertEquals(before, other.state.value)
        }
        site.stop(0)
    }
}
