/*
 * Tests the connection watchdog on a real tunnel and the balancer switch alert. The first test
 * connects to server A of a two-server subscription and waits for the watchdog to monitor. It then
 * kills A, pokes the watchdog, and expects a switch to B in the controller, the saved selection,
 * ReconnectJournal and a notification. Both servers redirect all outbound traffic to one loopback
 * HTTPS server that answers every request. The second test feeds balancer log lines through
 * BalancerDebugStore with an injected clock, and checks that a stable switch is notified only once
 * the setting is on. loopbackInternet replaces JVM-wide HTTPS defaults, so the originals are kept
 * and restored after each test.
 */
package cloud.raldaza.app.vpn.watchdog

import android.app.NotificationManager
import android.content.Context
import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.ui.viewmodel.serverPingKey
import cloud.raldaza.app.vpn.Loopback
import cloud.raldaza.app.vpn.balancer.BalancerDebug
import cloud.raldaza.app.vpn.balancer.BalancerDebugStore
import cloud.raldaza.app.vpn.net.DeviceTransport
import cloud.raldaza.app.vpn.net.NetworkMonitor
import cloud.raldaza.app.vpn.state.ConnectResult
import cloud.raldaza.app.vpn.state.ServerRef
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.app.vpn.state.VpnCommand
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.app.vpn.state.connectAndAwait
import cloud.raldaza.stubs.ShadowVpnServiceBuilder
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/**
 * The instrumented package named here does not exist: it only gives this class a sandbox, and so
 * process singletons, of its own. WatchdogHolder keeps the watchdog built for the app of the first
 * tunnel that came up in a sandbox, and other tests bring tunnels up too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class], instrumentedPackages = ["own.sandbox.connectionwatchdogtest"])
class ConnectionWatchdogTest {

    private val app = RuntimeEnvironment.getApplication().also(Loopback::useStubCore)
    /**
     * JVM-wide defaults, captured before loopbackInternet replaces them.
     */
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    @After
    fun restoreTls() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
        HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier)
    }

    @Test
    fun deadServerIsReplacedByALiveOneOfTheSameSubscription() {
        val internet = loopbackInternet()
        // Both servers send every outbound connection to the loopback HTTPS server, whatever host
        // it names.
        val a = Loopback.VlessServer(redirectTo = internet.address.port)
        val b = Loopback.VlessServer(redirectTo = internet.address.port)
        val repository = SubscriptionRepository(app)
        repository.upsertSubscription(
            Subscription(url = "https://panel.invalid/sub", title = "Loop", dns = "127.0.0.1", servers = listOf(vless(a, "A"), vless(b, "B"))),
        )
        val sub = repository.subscriptions.single()
        // The keys the app computes for these servers in this subscription. A's key is saved as
        // the last selection, and the switch is later checked against keyB.
        val (keyA, keyB) = sub.servers.map { serverPingKey(sub, it) }
        app.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE).edit().putString("last_selected_server_key", keyA).commit()
        // A working Wi-Fi, as the device's network callback would report it.
        NetworkMonitor.updateNetwork(ShadowNetwork.newInstance(7)) { NetworkMonitor.NetInfo(DeviceTransport.WIFI, true, -1) }
        val socksPort = Loopback.freePort()
        val config = File(app.filesDir, "xray-config.json").apply {
            // The tunnel starts on A, the first server.
            writeText(XrayConfigGenerator().generate(sub.servers[0], listOf("127.0.0.1"), socksPort))
        }
        val controller = VpnControllerHolder.get(app)
        try {
            // Recovery includes probing and reconnecting, so this wait allows 120 s instead of the
            // default 30.
            val watchdog = Loopback.hosted(app, timeoutMs = 120_000) {
                val up = controller.connectAndAwait(ServerRef(keyA, "A"), TunnelSpec(config.absolutePath, "A", socksPort))
                assertEquals(ConnectResult.Connected(socksPort), up)
                val watchdog = WatchdogHolder.ensureStarted(app)
                while (watchdog.status.value.phase != ConnectionWatchdog.Phase.MONITORING) delay(50)
                // A's process is stopped only after the watchdog is monitoring, then the watchdog
                // is poked with the reason manual-ping.
                a.stop()
                watchdog.poke("manual-ping")
                // The episode is closed (has an outcome) once the recovery is over.
                while (ReconnectJournal.episodes.value.firstOrNull()?.outcome == null) delay(100)
                watchdog
            }
            // Recovery picked B of the same subscription, went back to MONITORING and saved B as
            // the last selection.
            assertEquals(keyB, (controller.state.value as VpnState.Connected).server.key)
            assertEquals(ConnectionWatchdog.Phase.MONITORING, watchdog.status.value.phase)
            assertEquals(keyB, app.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE).getString("last_selected_server_key", null))
            val episode = ReconnectJournal.episodes.value.first()
            // The outcome text reads "Switched to B" and is marked successful.
            assertEquals("Переключились на B" to true, episode.outcome to episode.outcomeOk)
            val alerts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            // A notification titled "Emergency reconnect" was posted.
            assertTrue(alerts.any { it.extras.getString("android.title") == "Аварийное переподключение" })
        } finally {
            // Runs even when an assertion fails, so the tunnel, server B and the HTTPS server do
            // not outlive the test.
            Loopback.hosted(app) {
                controller.dispatch(VpnCommand.Disconnect("test"))
                while (controller.state.value != VpnState.Disconnected) delay(20)
            }
            b.close()
            internet.stop(0)
        }
    }

    /** Own sandbox too: the hook is set when the watchdog is built, for that build's app. */
    @Test
    @Config(instrumentedPackages = ["own.sandbox.balancerswitchalert"])
    fun stableBalancerSwitchIsAlertedOnlyWithTheSettingOn() {
        // Built before any line is fed, so the alert hook is in place for this app.
        WatchdogHolder.ensureStarted(app)
        BalancerDebugStore.isEnabled = true
        BalancerDebugStore.reset()
        var now = 1_000L
        // The store reads time from now, which settleOn advances by 31 s between two identical
        // lines.
        BalancerDebugStore.clock = { now }
        // Выход на [tag], и через 31 с он всё ещё выбран: смена устойчива.
        fun settleOn(tag: String) {
            // A balancer log line in the form onXrayLine parses, choosing [tag] for one TCP
            // target.
            val line = "taking detour [$tag] for [tcp:example.org:443]"
            BalancerDebugStore.onXrayLine(line)
            now += 31_000
            BalancerDebugStore.onXrayLine(line)
        }
        val alerts = shadowOf(app.getSystemService(NotificationManager::class.java))

        settleOn("a")
        settleOn("b")
        // The switches a to b and b to c happen with the notify setting off, so nothing is posted.
        assertTrue(alerts.allNotifications.isEmpty())
        BalancerDebug.setNotifyOnSwitch(app, true)
        // b is still kept as the previous exit, so the single alert names the move from b to c.
        settleOn("c")
        assertEquals(
            "Балансировщик переключил трафик с узла b на c.",
            alerts.allNotifications.single().extras.getString("android.text"),
        )
    }

    private fun vless(server: Loopback.VlessServer, name: String) = ServerConfig(
        protocol = Protocol.VLESS, name = name, address = "127.0.0.1", port = server.port, uuid = server.uuid,
    )

    /**
     * The outside world on one loopback TLS port: every host the probes name (download, exit-IP
     * lookup) reaches it through the servers' redirect, and it answers each with a JSON exit
     * record padded to more than the verification download needs.
     */
    private fun loopbackInternet(): HttpsServer {
        // The temp file is removed so that keytool creates the keystore itself.
        val store = File.createTempFile("loop", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // Makes a self-signed RSA key, valid for two days, with the running JDK's keytool, and
        // waitFor blocks until it has written the keystore.
        ProcessBuilder(
            keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "loop", "-dname", "CN=loop", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "loopback", "-keypass", "loopback",
        ).inheritIO().start().waitFor()
        // The same keystore serves as key material and as trust store, so clients of this context
        // trust exactly this certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "loopback".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(keys, "loopback".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
                null,
            )
        }
        // Set JVM-wide, so every HttpsURLConnection trusts the loopback certificate and skips
        // hostname checks. The certificate names "loop", not the hosts the probes ask for.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
        val body = ("""{"success":true,"country_code":"NL","country":"Netherlands","city":"Amsterdam"}""" + " ".repeat(120_000))
            .toByteArray()
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The server uses the same TLS context that the clients trust.
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { ex ->
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }
}
