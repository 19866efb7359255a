/*
 * Builds and keeps one connection watchdog for the VPN tunnel. It connects the network monitor, an
 * Xray probe, an emergency reconnector and an alerts notifier to the ConnectionWatchdog's
 * callbacks. ensureStarted creates and starts the watchdog once under a lock. build starts
 * NetworkMonitor before anything else, then supplies probes that return false without checking
 * whenever the device network status is not OK. The tunnel and direct probes run under wall-clock
 * budgets and log each outcome to ReconnectJournal, so a hung check counts as a failed probe
 * rather than blocking the watchdog.
 */
package cloud.raldaza.app.vpn.watchdog

import android.content.Context
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.vpn.AlertsNotifier
import cloud.raldaza.app.vpn.RaldazaDispatchers
import cloud.raldaza.app.vpn.RaldazaVpnService
import cloud.raldaza.app.vpn.XrayProbe
import cloud.raldaza.app.vpn.balancer.BalancerDebug
import cloud.raldaza.app.vpn.balancer.BalancerDebugStore
import cloud.raldaza.app.vpn.net.DeviceNetworkStatus
import cloud.raldaza.app.vpn.net.NetworkMonitor
import cloud.raldaza.app.vpn.net.SystemDnsMix
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.map

object WatchdogHolder {

    /**
     * Marked volatile so that the unlocked read in ensureStarted sees a watchdog published by
     * another thread. It is written only inside the synchronized block.
     */
    @Volatile
    private var instance: ConnectionWatchdog? = null

    /** Обычный режим 9 с; под XDNS — 30 с. */
    private const val PROBE_TIMEOUT_MS = 9_000L
    private const val XDNS_PROBE_TIMEOUT_MS = 30_000L

    /**
     * Поднимает сторожа, если он ещё не запущен. Идемпотентно.
     */
    fun ensureStarted(context: Context): ConnectionWatchdog {
        // Fast path without the lock. The second check inside synchronized makes sure that two
        // concurrent first callers build only one watchdog.
        val existing = instance
        if (existing != null) return existing
        synchronized(this) {
            // The application context is passed so the singleton keeps no reference to a
            // shorter-lived context.
            val loop = instance ?: build(context.applicationContext).also {
                // start() runs before instance is assigned, so a caller on the fast path never
                // gets a watchdog that has not been started.
                it.start()
                instance = it
            }
            return loop
        }
    }

    private fun build(app: Context): ConnectionWatchdog {
        // Запускаем слушатель сетей.
        NetworkMonitor.ensureStarted(app)
        val controller = VpnControllerHolder.get(app)
        val probe = XrayProbe(app)
        val selector = EmergencyReconnector(
            context = app,
            repository = SubscriptionRepository(app),
            probe = probe,
            configGenerator = XrayConfigGenerator(dnsProvider = { SystemDnsMix.servers(app) }),
            controller = controller,
        )
        val notifier = AlertsNotifier(app)
        // Устойчивая смена узла балансировщика — оповещение, если оно включено в настройках.
        BalancerDebugStore.onStableRouteChange = { switch ->
            if (BalancerDebug.notifyOnSwitch(app)) {
                notifier.balancerRouteSwitched(switch.fromTag, switch.toTag, BalancerDebugStore.describeTag(switch.toTag)?.endpoint)
            }
        }
        // SupervisorJob keeps one failing child coroutine from cancelling the watchdog's other
        // coroutines in this scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        return ConnectionWatchdog(
            controller = controller,
            // Для активного XDNS берём увеличенный таймаут.
            probe = { socks ->
                // Нет интернета — проверять тоннель незачем.
                if (NetworkMonitor.currentProbeStatus() != DeviceNetworkStatus.OK) {
                    false
                } else {
                    // The XDNS check decides both the wall budget (30 000 ms instead of 9 000 ms)
                    // and the flag passed to verifyTunnelThroughput.
                    val useXdnsBudget = selector.activeTunnelIsXdns()
                    val budget = if (useXdnsBudget) XDNS_PROBE_TIMEOUT_MS else PROBE_TIMEOUT_MS
                    // Проверяем пропускную способность тоннеля через SOCKS-порт.
                    journaledProbe(
                        name = "Загрузка данных через тоннель",
                        wallMs = budget,
                    ) {
                        probe.verifyTunnelThroughput(
                            socks,
                            useXdnsBudget,
                            RaldazaDispatchers.liveChecks,
                        )
                    }
                }
            },
            optionsForStaleRecovery = { s -> RaldazaVpnService.restartCoreInPlace(s) },
            networkStatus = NetworkMonitor.state.map { it.probeStatus },
            networkChanges = NetworkMonitor.changes,
            // Пинг текущего сервера временным ядром мимо тоннеля.
            remoteRttProbe = {
                val started = System.currentTimeMillis()
                val rtt = selector.checkCurrentServer()
                if (rtt != null) {
                    ReconnectJournal.ok("Пинг текущего сервера временным ядром мимо тоннеля: $rtt мс")
                } else {
                    // On failure the journal records the elapsed time and the reconnector's last
                    // ping error, or a no-response text when that error is null. The lambda
                    // returns rtt unchanged, so null means the server did not answer.
                    ReconnectJournal.fail(
                        "Пинг текущего сервера временным ядром мимо тоннеля не прошёл " +
                            "(${System.currentTimeMillis() - started} мс): " +
                            (selector.lastPingError ?: "нет ответа"),
                    )
                }
                rtt
            },
            selectAndRestore = { reason -> selector.run(reason) },
            // Прямая проверка сети мимо VPN; выполняется только при рабочем транспорте.
            directProbe = {
                if (NetworkMonitor.currentProbeStatus() != DeviceNetworkStatus.OK) {
                    false
                } else {
                    val started = System.currentTimeMillis()
                    // A timeout yields null and a thrown error yields false through runCatching,
                    // so both end as false. ok is true only when probeDirectInternet returns true
                    // within 9 s.
                    val ok = withTimeoutOrNull(PROBE_TIMEOUT_MS) {
                        runCatching { probe.probeDirectInternet() }.getOrDefault(false)
                    } ?: false
                    val took = System.currentTimeMillis() - started
                    if (ok) {
                        ReconnectJournal.ok(
                            "Прямая проверка сети мимо VPN (.ru): есть ответ, $took мс",
                        )
                    } else {
                        ReconnectJournal.fail(
                            "Прямая проверка сети мимо VPN (.ru): ни один сайт не ответил за $took мс",
                        )
                    }
                    ok
                }
            },
            foregroundActive = { NetworkMonitor.isUiVisible() },
            activeFallsInSelectionRange = {
                withContext(Dispatchers.IO) { selector.activeTunnelHasBalancer() }
            },
            returnToAnchorIfPossible = { selector.returnToAnchorIfPossible() },
            restoreSelection = { selector.restoreSelected() },
            holdsCurrentServer = { selector.holdsCurrentServer() },
            isRemoteKillSwitch = { notifier.vpnDisabled() },
            onEmergencyAttempt = { status, info -> notifier.emergencyReconnect(status, info) },
            onAnchorRestored = { status, info -> notifier.anchorRestored(status, info) },
            onVpnDropped = { notifier.vpnDroppedUnexpectedly() },
            scope = scope,
        )
    }

    /**
     * Прогоняет одну проверку с собственным бюджетом времени и записывает
     * исход в ReconnectJournal.
     */
    private suspend fun journaledProbe(
        name: String,
        wallMs: Long,
        block: suspend () -> Long,
    ): Boolean {
        // The probe succeeds whenever the block returns any value in time. Example with a 9 000 ms
        // budget: if the block throws IOException("reset") after 2 s, thrown is set, rtt is null,
        // and the journal logs about 2000 ms with cause "reset". If the block hangs, the call
        // returns null after 9 s, thrown stays null, and the cause reads 9 s.
        val started = System.currentTimeMillis()
        var thrown: Throwable? = null
        // A timeout raises TimeoutCancellationException inside this block. Because it is a
        // CancellationException it is rethrown, and withTimeoutOrNull turns it into null. A
        // cancellation of the caller propagates out instead of being journaled.
        val rtt = withTimeoutOrNull(wallMs) {
            runCatching { block() }
                // Cancellation (the budget's own timeout or the watchdog's) is not a probe failure.
                .onFailure { if (it is CancellationException) throw it; thrown = it }
                .getOrNull()
        }
        val took = System.currentTimeMillis() - started
        if (rtt != null) {
            ReconnectJournal.ok("$name: прошла, $rtt мс")
            return true
        }
        // Без исключения (таймаут) причиной пишется истёкший бюджет.
        val cause = thrown?.let {
            (it.message ?: it::class.java.simpleName).take(160)
        } ?: "нет ответа за ${wallMs / 1000} с"
        // The cause is the exception message, or its simple class name when there is no message,
        // cut to 160 characters.
        ReconnectJournal.fail("$name: не прошла за $took мс ($cause)")
        return false
    }

}
