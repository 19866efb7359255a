/*
 * Checks that a click on RaldazaTileService while disconnected brings back the saved tunnel
 * session. The test writes an Xray config for a local VLESS server, saves it with its SOCKS port
 * through VpnSessionStore, marks VPN consent as given, and clicks the tile. Loopback.hosted then
 * delivers service intents until the shared controller reports Connected. The connected state must
 * carry the saved SOCKS port, and the tunnel is disconnected afterwards.
 */
package cloud.raldaza.app.vpn

import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.app.vpn.state.VpnCommand
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.stubs.ShadowVpnServiceBuilder
import java.io.File
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class RaldazaTileServiceTest {

    private val app = RuntimeEnvironment.getApplication().also(Loopback::useStubCore)

    @Test
    fun clickWhileDisconnectedResumesTheSavedSession() = Loopback.VlessServer().use { loop ->
        val socksPort = Loopback.freePort()
        val server = ServerConfig(protocol = Protocol.VLESS, name = "Loop", address = "127.0.0.1", port = loop.port, uuid = loop.uuid)
        val config = File(app.filesDir, "xray-config.json").apply {
            writeText(XrayConfigGenerator().generate(server, listOf("127.0.0.1"), socksPort))
        }
        VpnSessionStore(app).save(TunnelSpec(config.absolutePath, "Loop", socksPort))
        val controller = VpnControllerHolder.get(app)
        ShadowVpnService.setPrepareResult(null) // VPN consent already given

        Robolectric.buildService(RaldazaTileService::class.java).create().get().onClick()
        val state = Loopback.hosted(app) {
            while (controller.state.value !is VpnState.Connected) delay(20)
            controller.state.value
        }
        // The port comes only from the saved session, so a match shows the tile used that session.
        assertEquals(socksPort, (state as VpnState.Connected).socksPort)

        Loopback.hosted(app) {
            controller.dispatch(VpnCommand.Disconnect("test"))
            while (controller.state.value != VpnState.Disconnected) delay(20)
        }
    }
}
