/*
 * Keeps a connected VPN tunnel working by probing it and escalating recovery when a probe fails.
 * start collects controller state, ensureMonitoring collects distinct network statuses, and
 * monitorLoop creates a conflated wake channel and runs one check per signal, so checks within a
 * loop never overlap. check probes the tunnel's SOCKS port. On failure, recover first waits for a
 * balancer, then restarts the core in place if the server still answers outside the tunnel, and
 * finally asks selectAndRestore for a working server. Each outcome goes to ReconnectJournal and
 * CoreLogStore and is mirrored in status; callers set pokeReason and pendingNetworkChange, and the
 * next check consumes them.
 */
package cloud.raldaza.app.vpn.watchdog

import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.net.DeviceNetworkStatus
import cloud.raldaza.app.vpn.state.VpnCommand
import cloud.raldaza.app.vpn.state.VpnController
import cloud.raldaza.app.vpn.state.VpnState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Сторож соединения. Пока туннель поднят, раз в [Timings.probeIntervalMs] проверяет, идут ли
 * через него данные. Если сервер отвечает мимо туннеля, завис сам туннель — ядро
 * перезапускается на месте; если сервер мёртв — [EmergencyReconnector] подбирает запасной.
 * Когда изначальный сервер снова отвечает, туннель возвращается на него.
 *
 * Каждая проверка — эпизод [ReconnectJournal]; состояние для экрана — в [status].
 */
class ConnectionWatchdog(
    val controller: VpnController,
    private val probe: suspend (socks: Int) -> Boolean,
    private val optionsForStaleRecovery: suspend (String) -> Boolean,
    private val networkStatus: Flow<DeviceNetworkStatus>,
    internal val networkChanges: Flow<Unit>,
    private val remoteRttProbe: suspend () -> Long?,
    private val selectAndRestore: suspend (sameSubscriptionOnly: Boolean) -> EmergencyReconnector.Result,
    private val directProbe: suspend () -> Boolean = ::alwaysTrue,
    private val foregroundActive: () -> Boolean,
    private val activeFallsInSelectionRange: suspend () -> Boolean = ::alwaysFalse,
    private val returnToAnchorIfPossible: suspend () -> EmergencyReconnector.Result.Reconnected? = ::nullResult,
    private val restoreSelection: suspend () -> Boolean = ::noSelectionRestored,
    private val holdsCurrentServer: () -> Boolean,
    private val isRemoteKillSwitch: () -> Unit,
    private val onEmergencyAttempt: (serverName: String, country: String?) -> Unit,
    private val onAnchorRestored: (serverName: String, country: String?) -> Unit,
    private val onVpnDropped: () -> Unit,
    private val scope: CoroutineScope,
) {

    /** RECOVERING — связь восстанавливается; экран показывает только его. */
    enum class Phase { IDLE, MONITORING, RECOVERING }

    /**
     * Among the statuses set here, reconnecting is true only while emergency searches for a spare
     * server, and message is null in IDLE and in healthy MONITORING.
     */
    data class Status(val phase: Phase, val message: String?, val reconnecting: Boolean = false)

    internal class Timings(val probeIntervalMs: Long)

    internal val _status = MutableStateFlow(Status(Phase.IDLE, null))
    val status: StateFlow<Status> = _status.asStateFlow()

    /** При открытом приложении проверяем чаще. */
    internal val timings: Timings
        get() = if (foregroundActive()) FOREGROUND else BACKGROUND

    /**
     * These fields are read and written from different coroutines, which may run on different
     * threads, hence Volatile. monitorJob also tells ensureMonitoring whether a collector is
     * already running.
     */
    @Volatile internal var monitorJob: Job? = null
    @Volatile internal var unexpectedDisconnectJob: Job? = null
    /**
     * Each monitorLoop sets this and stopMonitoring clears it; while it is null, poke only records
     * its reason.
     */
    @Volatile internal var wakeChannel: Channel<Unit>? = null
    @Volatile internal var pendingNetworkChange = false

    /** Туннель погасила наша собственная попытка переподключения. */
    @Volatile internal var ownTeardown = false

    /** Сколько наших попыток переподключения идёт сейчас. */
    @Volatile internal var ownAttemptDepth = 0

    /**
     * Only the latest reason survives: a second poke before the check overwrites the first, and
     * check clears it after reading it.
     */
    @Volatile private var pokeReason: String? = null

    fun start() {
        // The BooleanRef is one mutable flag that the collector shares across all state emissions;
        // each call to start launches another collector.
        scope.launch { controller.state.collect(WatchdogStateCollector(this@ConnectionWatchdog, Ref.BooleanRef())) }
    }

    /** Внеочередная проверка, например после ручного пинга. */
    fun poke(reason: String) {
        // The reason is stored before the wake-up so the check it triggers sees it. With no loop
        // running, the reason waits for the next check.
        pokeReason = reason
        wakeChannel?.trySend(Unit)
    }

    internal fun ensureMonitoring() {
        // While a monitoring job is active, a second call does nothing, so repeated state
        // emissions cannot start parallel collectors.
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch {
            // This is created once per monitoring job and passed to every onNetworkStatus call, so
            // its value lasts across network status changes.
            val wasPaused = Ref.BooleanRef()
            // Новый статус сети отменяет идущий цикл проверок.
            networkStatus.distinctUntilChanged().collectLatest { onNetworkStatus(it, wasPaused) }
        }
    }

    internal fun stopMonitoring() {
        // Cancelling the job also cancels collectLatest and the monitorLoop inside it. Clearing
        // the fields lets ensureMonitoring start afresh.
        monitorJob?.cancel()
        monitorJob = null
        wakeChannel = null
        _status.value = Status(Phase.IDLE, null)
    }

    /** Туннель упал без команды: если за [DROP_NOTICE_MS] он не вернулся, предупреждаем. */
    internal fun watchUnexpectedDisconnect() {
        // Cancelling the previous timer keeps at most one pending notice. Unless this job is
        // cancelled within DROP_NOTICE_MS (15 s), it logs and calls onVpnDropped.
        unexpectedDisconnectJob?.cancel()
        unexpectedDisconnectJob = scope.launch {
            delay(DROP_NOTICE_MS)
            CoreLogStore.append("Watchdog: туннель упал без команды и не вернулся")
            onVpnDropped()
        }
    }

    /** Цикл проверок при рабочей сети; будят его тикер, смена сети, [poke] и состояние туннеля. */
    internal suspend fun monitorLoop(networkWasInterrupted: Boolean) = coroutineScope {
        // CONFLATED keeps at most one pending signal, so a tick, a network change and a poke that
        // all arrive during one slow check cause a single follow-up check, not three.
        val wake = Channel<Unit>(Channel.CONFLATED)
        wakeChannel = wake
        // Both helpers run as children of coroutineScope, so they stop when this loop is
        // cancelled.
        launch { tickProbes(this, wake) }
        launch { collectNetworkChanges(wake) }
        _status.value = Status(Phase.MONITORING, null)
        // Сеть только что вернулась — проверяем сразу, не дожидаясь тика.
        if (networkWasInterrupted) {
            // The flag is set before sending so that the check woken here labels its episode as a
            // network change.
            pendingNetworkChange = true
            wake.trySend(Unit)
        }
        for (signal in wake) check()
    }

    /**
     * Returns null for any state other than Connected, which check treats as having no tunnel to
     * probe.
     */
    internal fun connectedPort(): Int? = (controller.state.value as? VpnState.Connected)?.socksPort

    internal suspend fun health(port: Int): Boolean = probe(port)

    internal fun fail(text: String) {
        CoreLogStore.append("Watchdog: $text")
        ReconnectJournal.fail(text)
    }

    private fun note(text: String) {
        CoreLogStore.append("Watchdog: $text")
        ReconnectJournal.note(text)
    }

    private suspend fun check() {
        // Both flags are read and cleared together, so each poke or network change labels just one
        // episode.
        val reason = pokeReason.also { pokeReason = null }
        val networkChanged = pendingNetworkChange.also { pendingNetworkChange = false }
        val port = connectedPort()
        // With no connected port, no episode is opened. The only action is to raise the tunnel
        // again, and only when our own attempt took it down and no stop was requested.
        if (port == null) {
            if (ownTeardown && !controller.stopRequested.value) restoreAfterOwnTeardown()
            return
        }
        // The label prefers a poke reason, then a network change, and otherwise marks a scheduled
        // check.
        ReconnectJournal.begin(
            when {
                reason != null -> "Проверка по запросу ($reason)"
                networkChanged -> "Смена сети"
                else -> "Плановая проверка"
            },
        )
        // end runs on every exit, including cancellation by a newer network status, so an episode
        // cut short is closed as interrupted.
        try {
            if (!health(port)) {
                recover()
                return
            }
            // A passing probe clears any RECOVERING message left by an earlier failed check.
            _status.value = Status(Phase.MONITORING, null)
            // Only a healthy tunnel is moved back to its original server; null means no return
            // happened.
            val anchor = returnToAnchorIfPossible()
            if (anchor != null) {
                onAnchorRestored(anchor.serverName, anchor.country)
                ReconnectJournal.finish("Вернулись на изначальный сервер ${anchor.serverName}", true)
            } else {
                ReconnectJournal.finish("Связь через туннель есть", true)
            }
        } finally {
            ReconnectJournal.end("Проверка прервана", false)
        }
    }

    private suspend fun recover() {
        _status.value = Status(Phase.RECOVERING, "Нет связи через VPN — проверяем")
        // Балансировщик обычно сам уходит с мёртвого узла — даём ему время.
        if (activeFallsInSelectionRange()) {
            note("у сервера балансировщик — ждём, пока он сам перейдёт на рабочий узел")
            // withTimeoutOrNull gives null after BALANCER_WAIT_MS (20 s), and comparing with true
            // treats that the same as false, so recovery moves on to the next stage.
            if (withTimeoutOrNull(BALANCER_WAIT_MS) { awaitBalancerRecovery(BALANCER_STEP_MS) } == true) {
                recovered("Балансировщик перешёл на рабочий узел")
                return
            }
        }
        // Сервер отвечает мимо туннеля — завис сам туннель.
        if (remoteRttProbe() != null) {
            note("сервер отвечает мимо туннеля — перезапускаем ядро на месте")
            // The port is read again after the restart and probed, so success needs both a
            // restarted core and traffic through it. Any failure falls through to emergency.
            if (restartAndCheck(optionsForStaleRecovery, "сторож: туннель завис") &&
                connectedPort()?.let { health(it) } == true
            ) {
                recovered("Ядро перезапущено, связь вернулась")
                return
            }
            fail("перезапуск ядра связь не вернул")
        }
        emergency()
    }

    private fun recovered(text: String) {
        ReconnectJournal.outcome(text, true)
        _status.value = Status(Phase.MONITORING, null)
    }

    private suspend fun emergency() {
        _status.value = Status(Phase.RECOVERING, "Сервер не отвечает — ищем запасной", reconnecting = true)
        // ownAttemptDepth stays raised for the whole search and is lowered in finally, so an
        // exception or cancellation cannot leave it raised.
        ownAttemptDepth++
        val result = try {
            // Сначала среди серверов подписки текущего, затем среди всех.
            val own = selectAndRestore(true)
            // The wider search over all servers runs only when the current subscription gave
            // BadNetwork and holdsCurrentServer does not pin the current server.
            if (own is EmergencyReconnector.Result.BadNetwork && !holdsCurrentServer()) selectAndRestore(false) else own
        } finally {
            ownAttemptDepth--
        }
        when (result) {
            is EmergencyReconnector.Result.Reconnected -> {
                // onEmergencyAttempt fires only when the server actually changed; a reconnect to
                // the same server just reports recovery.
                if (result.switched) {
                    recovered("Переключились на ${result.serverName}")
                    onEmergencyAttempt(result.serverName, result.country)
                } else {
                    recovered("Связь на ${result.serverName} восстановлена")
                }
            }
            EmergencyReconnector.Result.BadNetwork -> when {
                // «Не переключаться»: остаёмся на сервере и только предупреждаем.
                holdsCurrentServer() -> stayBroken("Сервер не отвечает — интернет может быть недоступен")
                // Сеть без VPN работает, а ни один сервер не отвечает — мёртвый туннель не держим.
                directProbe() -> {
                    ReconnectJournal.outcome("Ни один сервер не отвечает — VPN отключён", false)
                    // Disconnect is dispatched before the isRemoteKillSwitch callback, and this
                    // branch sets no status of its own.
                    controller.dispatch(VpnCommand.Disconnect("watchdog"))
                    isRemoteKillSwitch()
                }
                else -> stayBroken("Нет интернета — ждём сеть")
            }
        }
    }

    /**
     * The phase stays RECOVERING with this text, so the screen keeps the warning until a later
     * check passes.
     */
    private fun stayBroken(text: String) {
        ReconnectJournal.outcome(text, false)
        _status.value = Status(Phase.RECOVERING, text)
    }

    /** Наша попытка погасила туннель и не подняла его — поднимаем выбранный сервер обратно. */
    private suspend fun restoreAfterOwnTeardown() {
        ReconnectJournal.begin("Туннель погашен попыткой переподключения")
        // The count stays raised while restoreSelection runs, and finally lowers it on every exit.
        ownAttemptDepth++
        try {
            if (restoreSelection()) {
                ReconnectJournal.outcome("Туннель поднят обратно", true)
                return
            }
            ReconnectJournal.outcome("Туннель поднять не удалось", false)
            // On failure, ownTeardown is cleared so later checks stop retrying, and monitoring
            // stops with status IDLE before onVpnDropped is called.
            ownTeardown = false
            stopMonitoring()
            onVpnDropped()
        } finally {
            ownAttemptDepth--
            ReconnectJournal.end("Прервано", false)
        }
    }

    /**
     * Foreground checks run every 15 s and background checks every 60 s. timings rereads
     * foregroundActive on each access, so a switch takes effect on the next read.
     */
    private companion object {
        val FOREGROUND = Timings(probeIntervalMs = 15_000L)
        val BACKGROUND = Timings(probeIntervalMs = 60_000L)
        const val BALANCER_WAIT_MS = 20_000L
        const val BALANCER_STEP_MS = 2_000L
        const val DROP_NOTICE_MS = 15_000L
    }
}
