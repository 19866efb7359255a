/*
 * Holds the VPN screens' state in one StateFlow and carries out their actions: downloading and
 * ordering subscriptions, choosing a server, connecting through the shared controller with a
 * greedy failover, pings, traffic sampling, speed tests, debug traces and persisted settings.
 * Top-level helpers give each server a stable ping key built from short SHA-256 hashes, and that
 * key indexes ping results, the selection and the saved last-selected server. The init block
 * restores settings and subscriptions and reselects the saved server. It then starts collectors
 * that fold controller, network, watchdog and exit-info updates into the state. Connect attempts
 * run one at a time, because each new attempt cancels and joins the previous job before it starts.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cloud.raldaza.app.data.DeviceIdentity
import cloud.raldaza.app.data.ExitInfoCache
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.parser.SubscriptionParser
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.ui.ReconnectPriority
import cloud.raldaza.app.ui.SpeedUnit
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.DebugTraceReport
import cloud.raldaza.app.vpn.GeoAssets
import cloud.raldaza.app.vpn.LocalSocks
import cloud.raldaza.app.vpn.TunnelStats
import cloud.raldaza.app.vpn.XrayProbe
import cloud.raldaza.app.vpn.balancer.BalancerDebug
import cloud.raldaza.app.vpn.net.NetworkModeDetector
import cloud.raldaza.app.vpn.net.NetworkMonitor
import cloud.raldaza.app.vpn.net.SystemDnsMix
import cloud.raldaza.app.vpn.state.ConnectResult
import cloud.raldaza.app.vpn.state.ServerRef
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.app.vpn.state.VpnCommand
import cloud.raldaza.app.vpn.state.VpnController
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.app.vpn.state.connectAndAwait
import cloud.raldaza.app.vpn.watchdog.WatchdogHolder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/**
 * Lookup table for stableShortHash: a nibble value from 0 to 15 indexes its lower-case hex digit.
 */
private const val HEX_DIGITS = "0123456789abcdef"

/**
 * Number of per-second rx/tx samples kept for the graph. With the one-second loop in
 * sampleTrafficWhileActive, 36 samples cover about 36 seconds.
 */
internal const val TRAFFIC_HISTORY_SIZE = 36

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale is, so 2.36 becomes
 * "2.4".
 */
private fun Double.format1(): String =
    String.format(Locale.US, "%.1f", this)

/**
 * Orders the indexes rather than the values, so the original element, null included, is returned.
 * A failed (null) sample sorts as Long.MAX_VALUE, which counts it as the slowest. For even sizes
 * the upper middle is taken. Example: [30, null, 10, 20] gives index order [2, 3, 0, 1], size/2 =
 * 2 picks index 0, and the result is 30. For [null, null, 5] the middle falls on a null, so the
 * result is null. An empty list also gives null.
 */
internal fun List<Long?>.medianSample(): Long? {
    if (isEmpty()) return null
    val sortedIndexes = indices.sortedBy { this[it] ?: Long.MAX_VALUE }
    val middle = sortedIndexes[size / 2]
    return this[middle]
}

/**
 * Failed (null) samples are dropped, and no successes at all gives null. Jitter is the mean
 * absolute step between consecutive successes in probe order. It is null when measureJitter is
 * false and 0 with a single success. Example: [10, null, 20, 14] leaves [10, 20, 14], the steps
 * are 10 and 6, so jitter is 8. There are fewer than five successes, so avg is 44/3, truncated by
 * toLong to 14.
 */
internal fun pingStatsOf(samples: List<Long?>, measureJitter: Boolean = true): PingStats? {
    val successes = samples.filterNotNull()
    if (successes.isEmpty()) return null
    val jitter = if (!measureJitter) null else if (successes.size < 2) 0L else successes
        .zipWithNext { a, b -> kotlin.math.abs(b - a) }
        .average()
        .toLong()
    // Trim ~10 % from each tail of the probe set before averaging so a
    // single outlier can't dominate the displayed latency. Samples of 4 or
    // fewer are kept as-is.
    val averageable = if (successes.size >= 5) {
        // The trim is size/10 but at least 1, so 5 to 19 successes lose one value at each end and
        // 20 lose two. Example: [5, 100, 10, 12, 11] sorts to [5, 10, 11, 12, 100], and trimming 1
        // leaves [10, 11, 12] with avg 11.
        val sortedSuccesses = successes.sorted()
        val trim = (successes.size / 10).coerceAtLeast(1)
        sortedSuccesses.subList(trim, sortedSuccesses.size - trim)
    } else successes
    return PingStats(
        avg = averageable.average().toLong(),
        jitter = jitter,
    )
}

/**
 * Only a Failed result carries a cause. Every other result gives null.
 */
private fun ConnectResult.causeOrNull(): Throwable? = (this as? ConnectResult.Failed)?.cause

/**
 * A server found in the subscription reuses the key computed for the whole list, so duplicates
 * keep their ordinal. Any other server gets a key with ordinal 0 built from the same two hashes.
 */
fun serverPingKey(
    subscription: Subscription,
    server: ServerConfig,
): String = with(subscription) {
    // indexOf compares with equals and returns the first equal entry, so that entry's position
    // decides the key.
    val index = servers.indexOf(server)
    if (index >= 0) return serverPingKeys(this)[index]

    // The subscription half of the key hashes the title, or the URL when the title is blank.
    val subscriptionHash = stableShortHash(title.ifBlank { url })
    return pingKeyOf(subscriptionHash, pingIdentity(server), 0)
}

/**
 * Once computed, the list is stored in the subscription's pingKeysCache and returned from there on
 * later calls. Keys follow server order. Servers with the same identity get ordinals in order of
 * appearance, so two of them end in ":0" and ":1".
 */
fun serverPingKeys(subscription: Subscription): List<String> = with(subscription) {
    pingKeysCache?.let { return it }

    val subscriptionHash = stableShortHash(title.ifBlank { url })
    // Counts how often each identity has appeared so far in this pass.
    val duplicateCounts = HashMap<String, Int>()
    return servers.map { server ->
        val identity = pingIdentity(server)
        val ordinal = duplicateCounts.getOrDefault(identity, 0)
        duplicateCounts[identity] = ordinal + 1
        pingKeyOf(subscriptionHash, identity, ordinal)
    }.also { pingKeysCache = it }
}

/**
 * Produces "subscriptionHash:serverHash:ordinal", where each hash is 16 hex characters.
 */
private fun pingKeyOf(subscriptionHash: String, identity: String, ordinal: Int): String {
    val serverHash = stableShortHash(identity)
    return "$subscriptionHash:$serverHash:$ordinal"
}

/**
 * Decides which fields make two servers the same for ping keys. Olcrtc entries use their URI, or a
 * pipe-joined tuple of carrier, transport, room and client when the URI is blank. Raw configs add
 * the hashCode of the raw config text, so two entries on the same endpoint with different configs
 * stay apart. The name is part of every non-olcrtc identity, so renaming a server changes its key.
 */
private fun pingIdentity(server: ServerConfig): String = when {
    server.isOlcrtc -> server.olcrtcUri.ifBlank {
        "${server.protocol.name}|${server.olcrtcCarrier}|${server.olcrtcTransport}|${server.olcrtcRoomId}|${server.olcrtcClientId}"
    }
    server.isRawConfig -> "${server.protocol.name}|${server.name}|${server.address}|${server.port}|${server.rawXrayConfig.hashCode()}"
    else -> "${server.protocol.name}|${server.name}|${server.address}|${server.port}"
}

/**
 * The first subscription holding an equal server decides the key. A server that is in no
 * subscription gets the "server:" fallback key.
 */
internal fun VpnUiState.serverKeyFor(
    server: ServerConfig,
): String {
    subscriptions.firstOrNull { server in it.servers }?.let { subscription ->
        return serverPingKey(subscription, server)
    }
    return fallbackPingKey(server)
}

/**
 * Flattens every subscription in order into (subscription, server, key) triples.
 */
internal fun VpnUiState.indexedServers(): List<IndexedServer> =
    subscriptions.indexedServers()

internal fun List<Subscription>.indexedServers(): List<IndexedServer> =
    flatMap { sub ->
        val keys = serverPingKeys(sub)
        // Pairs each server with keys[index], which relies on serverPingKeys returning exactly one
        // key per server in the same order.
        sub.servers.mapIndexed { index, server ->
            IndexedServer(sub, server, keys[index])
        }
    }

/**
 * The fallback hashes protocol, address, port and name. The "server:" prefix keeps it apart from
 * subscription keys, which start with a hex hash.
 */
private fun fallbackPingKey(server: ServerConfig): String =
    "server:" + stableShortHash(
        server.protocol.name + "|" +
            server.address + "|" +
            server.port + "|" +
            server.name,
    )

/**
 * Input is trimmed and lower-cased first, so case and surrounding spaces don't change the hash.
 * Only the first 8 digest bytes are used, which gives 16 lower-case hex characters.
 */
private fun stableShortHash(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(input.trim().lowercase().toByteArray())
    val chars = CharArray(16)
    var index = 0
    for (byteIndex in 0 until 8) {
        // Masking with 0xff turns the signed byte into 0 to 255. A negative byte would otherwise
        // shift into a huge index. Example: 0xA3 gives 10 then 3, which is "a3".
        val value = digest[byteIndex].toInt() and 0xff
        chars[index++] = HEX_DIGITS[value ushr 4]
        chars[index++] = HEX_DIGITS[value and 0x0f]
    }
    return String(chars)
}

/**
 * Case-insensitive substring test on the generated config text. Any match makes attemptConnect
 * refresh the geo assets after the tunnel is up.
 */
private fun String.containsGeoRule(): Boolean =
    contains("geosite:", ignoreCase = true) || contains("geoip:", ignoreCase = true)

/** Converts a rate in bytes/second to Mbit/s (decimal megabits). */
internal fun bytesPerSecToMbps(bytesPerSec: Double): Double = bytesPerSec * 8.0 / 1_000_000.0

/**
 * Состояние VPN-экранов и все их действия: подписки, выбор сервера, подключение через
 * [VpnController] (с жадным фейловером), пинги, замер скорости, отладочный трейс и настройки.
 * Настройки и выбранный сервер хранятся в prefs `vpn_settings`, откуда их читают классы vpn/.
 */
class VpnViewModel(context: Context) : ViewModel() {
    /**
     * Only the application context is kept, so the ViewModel holds no reference to a caller's
     * Activity.
     */
    private val context: Context = context.applicationContext

    /**
     * Internal so the collectors and phase classes can write to it. Every write goes through
     * update, which retries until its compare-and-set succeeds.
     */
    internal val _uiState = MutableStateFlow(VpnUiState())
    val uiState: StateFlow<VpnUiState> = _uiState.asStateFlow()

    /**
     * Methods that take a Context resolve the controller again with VpnControllerHolder.get for
     * their dispatches, while reads of state go through this field.
     */
    internal val controller: VpnController = VpnControllerHolder.get(this.context)
    internal val probe = XrayProbe(this.context)
    internal val repository = SubscriptionRepository(this.context)
    internal val preferences: SharedPreferences =
        this.context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
    /**
     * The lambda runs at each generate call, so every config gets the system DNS list current at
     * that moment.
     */
    internal val configGenerator = XrayConfigGenerator(dnsProvider = { SystemDnsMix.servers(this.context) })

    /**
     * runSpeedTest returns without doing anything while this is null.
     */
    internal var activeSocksPort: Int? = null
    internal var speedTestJob: Job? = null
    /**
     * startExitIpLookup cancels the previous lookup through this field before it starts a new one.
     */
    internal var exitIpJob: Job? = null
    /** true, пока фейловер или автовыбор сами ведут connectionState. */
    internal var orchestrating = false
    /**
     * Read each tick by the traffic sampler together with the connection state and traffic-screen
     * visibility. setUiVisible also forwards it to NetworkMonitor.
     */
    internal val uiVisible = MutableStateFlow(false)
    private val trafficScreenVisible = MutableStateFlow(false)
    /**
     * Holds one ping job per subscription URL. pingSubscription cancels and replaces any entry for
     * the same URL.
     */
    internal val subscriptionPingJobs = mutableMapOf<String, Job>()
    /**
     * Reset at the start of each trace and set by cancelDebugTrace before it cancels the job.
     */
    internal var debugCancelledByUser = false
    /**
     * The job of the current connect flow. launchConnect cancels it and chains the next one after
     * it.
     */
    private var connectJob: Job? = null
    private var debugJob: Job? = null
    /**
     * recheckPing ignores new requests while this job is active.
     */
    private var pingRecheckJob: Job? = null

    /**
     * Settings come first so that checkUrl and autoPingOnStart are known. Subscriptions must be
     * loaded before the saved key can be matched, and a key that no longer exists leaves the
     * selection empty.
     */
    init {
        restoreSettings()
        reloadSubscriptions()
        preferences.getString(KEY_LAST_SELECTED_SERVER, null)?.let { key ->
            uiState.value.indexedServers().firstOrNull { it.key == key }?.let { selected ->
                _uiState.update { it.copy(selectedServer = selected.server, selectedServerKey = key) }
            }
        }
        val vm = this
        // Each upstream is collected in its own coroutine in viewModelScope, so all of them stop
        // when the ViewModel is cleared.
        viewModelScope.launch { controller.state.collect(ControllerStateCollector(vm)) }
        viewModelScope.launch { NetworkMonitor.state.collect(DeviceNetworkCollector(vm)) }
        viewModelScope.launch { NetworkModeDetector.mode.collect(NetworkModeCollector(vm)) }
        viewModelScope.launch { ExitInfoCache.entries.collect(ExitInfoCacheCollector(vm)) }
        viewModelScope.launch { WatchdogHolder.ensureStarted(this@VpnViewModel.context).status.collect(WatchdogStatusCollector(vm)) }
        viewModelScope.launch { DisconnectedFlow(controller.state).collect(SessionResetCollector(vm)) }
        // Upstream flows repeat a value on every state change: only real switches restart the work.
        viewModelScope.launch {
            // collectLatest cancels the running sampler as soon as the distinct value changes, so
            // only one sampling loop exists at a time.
            TrafficSamplingConnectedFlow(uiState).distinctUntilChanged().collectLatest { sampleWhenConnected(it) }
        }
        viewModelScope.launch {
            // Uses plain collect, so each session-start value is handled to the end before the
            // next one.
            SessionConnectedFlow(uiState).distinctUntilChanged().collect(SessionStartCollector(vm))
        }
        // A newer snapshot cancels a snapshot write that hasn't finished.
        viewModelScope.launch { HomeSnapshotFlow(uiState).distinctUntilChanged().collectLatest(HomeSnapshotWriter(vm)) }
        // Runs after the collectors are started. Each subscription gets its own registered ping
        // job.
        if (uiState.value.autoPingOnStart) uiState.value.subscriptions.forEach { pingSubscription(it.url) }
    }

    fun setUiVisible(visible: Boolean) {
        uiVisible.value = visible
        NetworkMonitor.setUiVisible(visible)
    }

    fun setTrafficScreenVisible(visible: Boolean) {
        trafficScreenVisible.value = visible
    }

    fun clearError() = _uiState.update {
        it.copy(toastMessage = null, hasConnectionError = false, connectionErrorReason = null)
    }

    // --- Подключение ---

    fun connect(context: Context) {
        val st = uiState.value
        // Does nothing unless both a selected server and its key are set.
        startConnect(context, st.selectedServer ?: return, st.selectedServerKey ?: return)
    }

    fun disconnect(context: Context, singboxFixMode: Boolean = false) {
        // The pending attempt or failover is cancelled first, so it cannot reconnect after the
        // disconnect command. The fix mode only changes the reason string sent with the command.
        connectJob?.cancel()
        VpnControllerHolder.get(context).dispatch(VpnCommand.Disconnect(if (singboxFixMode) "singbox-fix" else "user"))
    }

    fun cancelConnection(context: Context) {
        // Same order as disconnect, but the controller receives Cancel instead of Disconnect.
        connectJob?.cancel()
        VpnControllerHolder.get(context).dispatch(VpnCommand.Cancel)
    }

    /** Пингует все серверы (Hysteria2 первыми), выбирает самый быстрый и подключается к нему. */
    fun connectAutoSelect(context: Context) {
        val st = uiState.value
        // The state is captured once, and candidates are sorted by AutoSelectProtocolOrder before
        // probing.
        val servers = st.indexedServers().sortedWith(AutoSelectProtocolOrder())
        if (servers.isEmpty()) return
        // Goes through launchConnect, so probing starts only after any previous connect job has
        // finished.
        launchConnect {
            _uiState.update {
                it.copy(
                    connectionState = ConnectionState.CONNECTING,
                    connectionStageText = "Ищем быстрый сервер",
                    autoSelectDots = servers.map { s -> AutoSelectDot(s.key, null) },
                )
            }
            // Every candidate is launched as async, but the semaphore lets at most PING_PERMITS
            // (6) probe at once.
            val permits = Semaphore(PING_PERMITS)
            // Candidates that don't answer come back as null. minByOrNull returns the first of
            // equal latencies, so the sort order breaks ties. Inside coroutineScope, an exception
            // in one probe cancels the others and reaches awaitAll.
            val best = coroutineScope {
                servers.mapIndexed { i, s -> async { pingAutoSelectCandidate(permits, s, i, st.checkUrl) } }.awaitAll()
            }.filterNotNull().minByOrNull { it.latencyMs }
            if (best == null) {
                showConnectionError("Ни один сервер не ответил")
            } else {
                // select stores the last-selected and anchor keys before the connect starts.
                select(best.entry.server, best.entry.key)
                runConnect(context, best.entry.server, best.entry.key)
            }
        }
    }

    private fun startConnect(context: Context, server: ServerConfig, key: String) = launchConnect {
        runConnect(context, server, key)
    }

    /** Новое подключение начинается, когда прежнее уже отменено и прибрало за собой. */
    private fun launchConnect(block: suspend () -> Unit) {
        // The previous job is captured before the field is replaced. The new job joins it, so its
        // finally block (orchestrating reset, state catch-up) finishes first. Without the join,
        // two attempts could overwrite the same config file and state at once.
        val previous = connectJob
        previous?.cancel()
        connectJob = viewModelScope.launch {
            previous?.join()
            block()
        }
    }

    /** Подключает [server]; если он не поднялся — жадный фейловер по остальным серверам. */
    private suspend fun runConnect(context: Context, server: ServerConfig, key: String) {
        // Taken once, so the log lines of every failover attempt measure time since this
        // selection.
        val startedAt = System.currentTimeMillis()
        // While this is set, the controller-state collector leaves the connection fields to this
        // flow.
        orchestrating = true
        _uiState.update {
            it.copy(
                connectionState = ConnectionState.CONNECTING,
                connectionStageText = "Подключаемся",
                applyingServerKey = key,
                hasConnectionError = false,
                connectionErrorReason = null,
            )
        }
        // Evaluates to null on success, or to the message that showConnectionError will display.
        val failure = try {
            // True when a tunnel is already up, meaning the connect is a server switch.
            val restartTun2socks = controller.state.value is VpnState.Connected
            if (attemptConnect(context, server, key, restartTun2socks, key, startedAt)) null
            else runConnectFailoverGreedy(context, key, startedAt)
        } finally {
            orchestrating = false
            _uiState.update { it.copy(applyingServerKey = null) }
            // While orchestrating the collector left the connection fields alone: catch up now.
            ControllerStateCollector(this).emit(controller.state.value)
        }
        // A cancellation skips this line because the exception propagates out of the try.
        if (failure == null) maybeRecheckActivePing() else showConnectionError(failure)
    }

    /**
     * Returns the state to DISCONNECTED and shows the same text as the toast and as the error
     * reason.
     */
    private fun showConnectionError(reason: String) = _uiState.update {
        it.copy(
            connectionState = ConnectionState.DISCONNECTED,
            connectionStageText = null,
            hasConnectionError = true,
            connectionErrorReason = reason,
            toastMessage = reason,
        )
    }

    /**
     * Пишет конфиг [server] и подключается через контроллер. false — туннель не поднялся;
     * к возврату прежний туннель уже остановлен.
     */
    internal suspend fun attemptConnect(
        context: Context,
        server: ServerConfig,
        key: String,
        restartTun2socks: Boolean,
        applyingServerKey: String,
        applyingStartedAtMillis: Long,
    ): Boolean {
        val name = server.name.ifBlank { server.address }
        // A config build error is logged and counts as a failed attempt. The controller is not
        // called in that case.
        val socksPort = mainSocksPort()
        val config = runCatching {
            configGenerator.generate(server, dnsServersFor(server, key), socksPort, BalancerDebug.enabled(context))
        }.getOrElse { e ->
            CoreLogStore.append("Connect: $name — конфиг не собран: ${e.message ?: e.javaClass.simpleName}")
            return false
        }
        // Written on the IO dispatcher. Every attempt overwrites the same file.
        val file = withContext(Dispatchers.IO) {
            File(context.applicationContext.filesDir, "xray-config.json").apply { writeText(config) }
        }
        val result = controller.connectAndAwait(
            ServerRef(key, name, server.usesXdns),
            TunnelSpec(file.absolutePath, name, socksPort, restartTun2socks, server.usesXdns),
        )
        // Measured from applyingStartedAtMillis, so a failover attempt logs the total time since
        // the user's choice.
        val elapsed = System.currentTimeMillis() - applyingStartedAtMillis
        if (result is ConnectResult.Connected) {
            CoreLogStore.append("Connect: $name — туннель поднят ($elapsed мс с выбора $applyingServerKey)")
            // Геобазы правил конфига — через поднятый туннель: прямые зеркала могут быть закрыты.
            if (config.containsGeoRule()) GeoAssets.ensureFreshAsync(socksPort)
            // On success the selection moves to the server that actually connected, so a failover
            // success changes selectedServer too. Its cached ping comes along with it.
            _uiState.update {
                it.copy(
                    connectionState = ConnectionState.CONNECTED,
                    connectionStageText = null,
                    selectedServer = server,
                    selectedServerKey = key,
                    selectedServerPing = it.pingResults[key],
                )
            }
            return true
        }
        val cause = result.causeOrNull()
        CoreLogStore.append("Connect: $name — туннель не поднялся ($elapsed мс): ${cause?.message ?: cause?.javaClass?.simpleName}")
        // Waits until the controller reports Disconnected, so the next failover candidate starts
        // without a tunnel still running.
        awaitFirstDisconnected()
        return false
    }

    /** Жадный фейловер ([GreedyFailoverPhase]). null — подключились, иначе причина неудачи. */
    private suspend fun runConnectFailoverGreedy(context: Context, failedKey: String, startedAt: Long): String? {
        // Ref holders let GreedyFailoverPhase report results back here. sawResponsive decides
        // which failure message is shown.
        val sawResponsive = Ref.BooleanRef()
        val attemptNo = Ref.IntRef()
        // The server list and checkUrl are captured once at the start of the failover.
        val st = uiState.value
        updateConnectionStage("Ищем рабочий сервер")
        val found = coroutineScope {
            GreedyFailoverPhase(
                sawResponsive, attemptNo, this@VpnViewModel, context, failedKey, startedAt,
                st.indexedServers(), st.checkUrl, setOf(failedKey),
            )(this)
        }
        return when {
            found -> null
            sawResponsive.element -> "Не удалось подключиться ни к одному серверу"
            else -> "Сервер недоступен, другие серверы не отвечают"
        }
    }

    internal suspend fun connectedExitCountry(): String? {
        val connected = controller.state.value as? VpnState.Connected ?: return null
        // Gives null when there is no connected tunnel or NetworkMonitor forbids probing.
        if (!NetworkMonitor.canProbe(context)) return null
        return probe.fetchExitCountry(connected.socksPort)
    }

    internal fun updateConnectionStage(text: String) = _uiState.update { it.copy(connectionStageText = text) }

    internal fun persistSelectedServerKey(key: String) {
        // apply writes asynchronously. The key is read back in init on the next start.
        preferences.edit().putString(KEY_LAST_SELECTED_SERVER, key).apply()
    }

    /** Выходной IP, страна и место выхода текущего туннеля (ipwho.is через его SOCKS). */
    internal fun startExitIpLookup() {
        // The previous lookup is cancelled even when no tunnel is connected now.
        exitIpJob?.cancel()
        val connected = controller.state.value as? VpnState.Connected ?: return
        exitIpJob = viewModelScope.launch {
            if (!NetworkMonitor.canProbe(context)) return@launch
            val info = withContext(Dispatchers.IO) {
                runCatching {
                    // The request goes through the tunnel's SOCKS port with a 6 s timeout. A
                    // missing "ip" makes getString throw, and any error leaves info null so the
                    // old exit fields stay. Location joins the non-blank country and city, so a
                    // blank city gives just the country. A blank code becomes null.
                    val root = JSONObject(probe.httpGetViaSocks(EXIT_IP_LOOKUP_URL, connected.socksPort, 6_000).body)
                    val location = listOf(root.optString("country"), root.optString("city"))
                        .filter { it.isNotBlank() }
                        .joinToString(", ")
                    ExitIpInfo(
                        ip = root.getString("ip"),
                        countryCode = root.optString("country_code").ifBlank { null }?.uppercase(Locale.ROOT),
                        location = location.ifBlank { null },
                    )
                }.getOrNull()
            } ?: return@launch
            _uiState.update { it.copy(exitIp = info.ip, exitCountryCode = info.countryCode, exitLocation = info.location) }
        }
    }

    /** Раз в секунду снимает счётчики туннеля, пока открыт экран трафика и приложение на виду. */
    internal suspend fun sampleTrafficWhileActive() {
        // With no previous snapshot, the first active tick shows a rate of 0. previous becomes
        // null whenever sampling is inactive, so after a pause the first rate is 0 again instead
        // of the total for the gap.
        var previous: TunnelStats.Snapshot? = null
        while (true) {
            // All three conditions are read again on every tick.
            val active = combineSamplingFlags(
                uiState.value.connectionState == ConnectionState.CONNECTED,
                trafficScreenVisible.value,
                uiVisible.value,
            )
            val current = if (active) TunnelStats.snapshot() else null
            if (current != null) {
                // Negative deltas are clamped, so counters that drop (previous 5000, current 4000)
                // give 0, not a negative rate.
                val rx = previous?.let { (current.downloadBytes - it.downloadBytes).coerceAtLeast(0L) } ?: 0L
                val tx = previous?.let { (current.uploadBytes - it.uploadBytes).coerceAtLeast(0L) } ?: 0L
                _uiState.update {
                    it.copy(
                        traffic = VpnTrafficState(
                            rxBytesPerSecond = rx,
                            txBytesPerSecond = tx,
                            rxTotalBytes = current.downloadBytes,
                            txTotalBytes = current.uploadBytes,
                            rxHistory = (it.traffic.rxHistory + rx).takeLast(TRAFFIC_HISTORY_SIZE),
                            txHistory = (it.traffic.txHistory + tx).takeLast(TRAFFIC_HISTORY_SIZE),
                        ),
                    )
                }
            }
            previous = current
            // The loop ends only when the coroutine is cancelled, and this delay is where that
            // cancellation takes effect.
            delay(1_000)
        }
    }

    // --- Подписки ---

    fun addSubscription(url: String) {
        // The LOADING status is shown before the download coroutine starts.
        _uiState.update { it.copy(isLoading = true, addFlow = AddSubscriptionFlow(AddSubscriptionFlow.Status.LOADING)) }
        viewModelScope.launch {
            // Success stores the subscription, reloads and reports its title and server count. Any
            // thrown error becomes ERROR with its message.
            val flow = runCatching { downloadSubscription(url) }.fold(
                onSuccess = { subscription ->
                    repository.upsertSubscription(subscription)
                    reloadSubscriptions()
                    AddSubscriptionFlow(AddSubscriptionFlow.Status.SUCCESS, subscription.title, subscription.servers.size)
                },
                onFailure = { e -> AddSubscriptionFlow(AddSubscriptionFlow.Status.ERROR, message = e.message ?: e.javaClass.simpleName) },
            )
            _uiState.update { it.copy(isLoading = false, addFlow = flow) }
        }
    }

    fun refreshSubscription(url: String) {
        // One refresh per URL at a time: the refreshing set acts as the guard.
        if (url in uiState.value.refreshingSubscriptions) return
        _uiState.update { it.copy(refreshingSubscriptions = it.refreshingSubscriptions + url) }
        // The download and store run in their own deferred, whose result is read through
        // refreshSubscriptionResult. Any exception there counts as false.
        val job = viewModelScope.async {
            repository.upsertSubscription(downloadSubscription(url))
            true
        }
        viewModelScope.launch {
            val ok = runCatching { refreshSubscriptionResult(job) }.getOrDefault(false)
            // Reloads whether or not the refresh succeeded. The outcome stays in refreshOutcomes
            // until consumeRefreshOutcome removes it.
            reloadSubscriptions()
            _uiState.update {
                it.copy(
                    refreshingSubscriptions = it.refreshingSubscriptions - url,
                    refreshOutcomes = it.refreshOutcomes + (url to ok),
                )
            }
        }
    }

    fun consumeRefreshOutcome(key: String) = _uiState.update { it.copy(refreshOutcomes = it.refreshOutcomes - key) }

    /** HTTP GET подписки с заголовками устройства и разбор ответа. */
    private suspend fun downloadSubscription(url: String): Subscription = withContext(Dispatchers.IO) {
        val link = url.trim()
        // An empty link and an unparseable URL both surface as IllegalArgumentException. Their
        // messages reach the add-subscription error.
        require(link.isNotEmpty()) { "Вставьте ссылку на подписку" }
        val connection = runCatching { URL(link).openConnection() as HttpURLConnection }
            .getOrElse { throw IllegalArgumentException("Некорректная ссылка: $link") }
        try {
            // 15 s limits for both the connect and each read.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            DeviceIdentity.subscriptionHeaders().forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Reading responseCode sends the request. Any code outside 200 to 299 throws
            // IllegalStateException.
            val code = connection.responseCode
            check(code in 200..299) { "Сервер подписки ответил HTTP $code" }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // Парсер ищет заголовки в нижнем регистре (profile-title, subscription-userinfo, ...).
            val headers = connection.headerFields.entries
                .filter { it.key != null }
                .associate { (name, values) -> name.lowercase(Locale.ROOT) to values.joinToString(",") }
            // A body that parses to zero servers is also treated as a failure.
            SubscriptionParser().parse(body, link, headers).also {
                check(it.servers.isNotEmpty()) { "В подписке нет серверов" }
            }
        } finally {
            // The connection is released on every path, including thrown checks.
            connection.disconnect()
        }
    }

    private fun reloadSubscriptions() {
        // Reads the repository synchronously and rebuilds the flat servers list from it.
        val subscriptions = repository.subscriptions
        _uiState.update {
            it.copy(subscriptions = subscriptions, servers = subscriptions.flatMap { s -> s.servers }, subscriptionsLoaded = true)
        }
    }

    fun removeSubscription(context: Context, url: String) {
        repository.removeSubscription(url)
        reloadSubscriptions()
    }

    fun toggleSubscriptionExpanded(key: String) = _uiState.update {
        val collapsed = it.collapsedSubscriptions
        // The set holds collapsed keys, so a key that is absent means expanded.
        it.copy(collapsedSubscriptions = if (key in collapsed) collapsed - key else collapsed + key)
    }

    fun moveSubscriptionUp(url: String) = moveSubscription(url, -1)

    fun moveSubscriptionDown(url: String) = moveSubscription(url, 1)

    private fun moveSubscription(url: String, by: Int) {
        val order = uiState.value.subscriptions.map { it.url }.toMutableList()
        val from = order.indexOf(url)
        // Moves past either end are ignored. Example: [a, b, c] with b moved up gives from = 1 and
        // by = -1, so slots 1 and 0 swap to make [b, a, c].
        if (from < 0 || from + by !in order.indices) return
        Collections.swap(order, from, from + by)
        applySubscriptionOrder(order)
    }

    /** Подписки из [order] идут в его порядке, остальные — после них. */
    fun applySubscriptionOrder(order: List<String>) {
        // sortedBy is stable, so URLs missing from order all get order.size and keep their
        // relative order at the end.
        repository.saveSubscriptions(
            repository.subscriptions.sortedBy { order.indexOf(it.url).takeIf { i -> i >= 0 } ?: order.size },
        )
        reloadSubscriptions()
    }

    fun dismissAddFlow() = _uiState.update { it.copy(addFlow = AddSubscriptionFlow()) }

    // --- Выбор сервера и пинги ---

    fun selectServer(context: Context, subscription: Subscription, server: ServerConfig) {
        // Any state other than DISCONNECTED, connecting included, reconnects to the new choice.
        select(server, serverPingKey(subscription, server))
        // Включённый VPN переходит на новый сервер.
        if (uiState.value.connectionState != ConnectionState.DISCONNECTED) connect(context)
    }

    private fun select(server: ServerConfig, key: String) {
        // The cached ping for the key is shown right away if one exists.
        _uiState.update { it.copy(selectedServer = server, selectedServerKey = key, selectedServerPing = it.pingResults[key]) }
        persistSelectedServerKey(key)
        // Якорь — сервер, выбранный пользователем: к нему возвращается EmergencyReconnector.
        preferences.edit().putString(KEY_ANCHOR_SERVER, key).apply()
    }

    fun pingSubscription(url: String) {
        // The state captured here, including checkUrl, is the one the job uses.
        val st = uiState.value
        val subscription = st.subscriptions.firstOrNull { it.url == url } ?: return
        val unique = listOf(subscription).indexedServers().withIndex().toList()
        // The old job for this URL is cancelled before the new one is registered.
        subscriptionPingJobs.remove(url)?.cancel()
        // Registered before it starts: the job checks the registration when it ends.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) { pingSubscriptionJob(unique, st, url) }
        subscriptionPingJobs[url] = job
        job.start()
    }

    fun pingSelectedServer() {
        val st = uiState.value
        // Does nothing if the selected key is no longer among the servers or a ping is already
        // running.
        val target = st.indexedServers().firstOrNull { it.key == st.selectedServerKey } ?: return
        if (st.isPingingSelected) return
        viewModelScope.launch {
            _uiState.update { it.copy(isPingingSelected = true) }
            try {
                // A private one-permit semaphore, because this is a single probe.
                val (_, latencyMs) = pingServerWithPermit(Semaphore(1), target, 0, st.checkUrl)
                _uiState.update { it.copy(selectedServerPing = latencyMs) }
            } finally {
                // The flag is cleared even when the probe throws or is cancelled.
                _uiState.update { it.copy(isPingingSelected = false) }
            }
        }
    }

    fun recheckConnectionPing() = recheckPing(manual = true)

    internal fun maybeRecheckActivePing() = recheckPing(manual = false)

    private fun recheckPing(manual: Boolean) {
        // Only runs while the controller is Connected, and only one recheck at a time. A manual
        // call sets isCheckingConnection, an automatic one isRevalidatingPing, and the finally
        // block clears both.
        val connected = controller.state.value as? VpnState.Connected ?: return
        if (pingRecheckJob?.isActive == true) return
        pingRecheckJob = viewModelScope.launch {
            _uiState.update { if (manual) it.copy(isCheckingConnection = true) else it.copy(isRevalidatingPing = true) }
            try {
                refineConnectedPing(connected.server.usesXdns, connected.socksPort, connected.server.key)
            } finally {
                _uiState.update { it.copy(isCheckingConnection = false, isRevalidatingPing = false) }
            }
        }
    }

    /** DNS для пинга и конфига: переопределение пользователя, иначе DNS подписки. */
    internal fun resolveDns(dns: String): List<String> =
        uiState.value.dnsOverride.ifBlank { dns }
            .split(",", ";", " ")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Finds the key's subscription and uses its dns, or an empty string, and passes that to
     * resolveDns. A non-blank override wins. Example: override "a, b; a" gives [a, b].
     */
    internal fun dnsServersFor(server: ServerConfig, serverKey: String): List<String> =
        resolveDns(uiState.value.indexedServers().firstOrNull { it.key == serverKey }?.subscription?.dns.orEmpty())

    internal fun mainSocksPort(): Int = LocalSocks.mainPort(context)

    // --- Замер скорости ---

    fun runSpeedTest() {
        // Needs activeSocksPort and no test already running. Download and upload are measured one
        // after the other, and phaseProgress is reset between them.
        val port = activeSocksPort ?: return
        if (uiState.value.speedTest.isRunning) return
        speedTestJob = viewModelScope.launch {
            _uiState.update { it.copy(speedTest = SpeedTestState(status = SpeedTestState.Status.DOWNLOAD)) }
            try {
                // Example: 12_500_000 bytes/s converts to 100.0 Mbit/s.
                val download = bytesPerSecToMbps(measureDownloadBps(port))
                _uiState.update {
                    it.copy(speedTest = it.speedTest.copy(status = SpeedTestState.Status.UPLOAD, downloadMbps = download, phaseProgress = 0f))
                }
                val upload = bytesPerSecToMbps(measureUploadBps(port))
                _uiState.update {
                    it.copy(speedTest = it.speedTest.copy(status = SpeedTestState.Status.DONE, uploadMbps = upload, liveMbps = 0.0))
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it propagates instead of being shown as FAILED.
                // Any other error is shown as FAILED with its message.
                throw e
            } catch (e: Throwable) {
                _uiState.update {
                    it.copy(speedTest = it.speedTest.copy(status = SpeedTestState.Status.FAILED, error = e.message ?: e.javaClass.simpleName))
                }
            }
        }
    }

    // --- Отладочный трейс и превью конфига ---

    /**
     * Подключается к [server] с записью лога ядра, сохраняет отчёт в cacheDir/logs и
     * возвращает прежнее подключение, если VPN был включён на другом сервере.
     */
    fun runDebugTrace(context: Context, server: ServerConfig, serverKey: String) {
        // Only one trace at a time.
        if (uiState.value.debugTrace.isRunning) return
        // The connection is restored only when a different server was connected, and only if that
        // server is still among the indexed servers.
        val connectedKey = (controller.state.value as? VpnState.Connected)?.server?.key
        val restoreTarget = uiState.value.indexedServers().firstOrNull { it.key == connectedKey && it.key != serverKey }
        val name = server.name.ifBlank { server.address }
        // A pending connect is cancelled so it cannot race the trace for the tunnel.
        connectJob?.cancel()
        debugCancelledByUser = false
        _uiState.update {
            it.copy(debugTrace = DebugTraceState(DebugTraceState.Status.RUNNING, serverKey, name, stage = "Готовим конфиг"))
        }
        val traceJob = viewModelScope.launch {
            val startedAt = System.currentTimeMillis()
            CoreLogStore.startTrace()
            var config: String? = null
            // Starts as the cancelled outcome, so a trace cancelled before any result reports
            // that. config stays null if the trace stops before writing it.
            var outcome: DebugTraceReport.Outcome = DebugTraceReport.Outcome.Failed("трейс отменён")
            try {
                // Any existing tunnel is stopped and awaited before the trace connects.
                if (controller.state.value !is VpnState.Disconnected) {
                    disconnect(context)
                    awaitFirstDisconnected()
                }
                config = writeDebugConfig(context, server, dnsServersFor(server, serverKey))
                updateDebugStage("Подключаемся")
                // The trace uses its own file name, separate from attemptConnect's.
                val configPath = File(context.applicationContext.filesDir, "xray-config-debug.json").absolutePath
                val result = controller.connectAndAwait(
                    ServerRef(serverKey, name, server.usesXdns),
                    TunnelSpec(configPath, name, mainSocksPort(), usesXdns = server.usesXdns),
                )
                // Once connected, internet access is checked through the tunnel's SOCKS port using
                // checkUrl. A tunnel that is up without internet is a Failed outcome.
                outcome = if (result is ConnectResult.Connected) {
                    updateDebugStage("Проверяем интернет")
                    runCatching { probe.checkInternetViaSocks(uiState.value.checkUrl, result.socksPort) }.fold(
                        onSuccess = { DebugTraceReport.Outcome.Connected(it) },
                        onFailure = { e -> DebugTraceReport.Outcome.Failed("туннель поднят, интернета нет: ${e.message}") },
                    )
                } else {
                    DebugTraceReport.Outcome.Failed(result.causeOrNull()?.message ?: "туннель не поднялся")
                }
            } catch (e: CancellationException) {
                // On cancellation the outcome stays at its initial cancelled value.
                throw e
            } catch (e: Throwable) {
                outcome = DebugTraceReport.Outcome.Failed(e.message ?: e.javaClass.simpleName)
            } finally {
                // NonCancellable lets the report be saved even when the job was cancelled.
                withContext(NonCancellable) { finishDebugTrace(context, server, outcome, config, startedAt, serverKey, name) }
            }
        }
        // Kept so that cancelDebugTrace can cancel it.
        debugJob = traceJob
        restoreTarget?.let { target ->
            viewModelScope.launch { RestoreAfterDebugTrace(this@VpnViewModel, context, traceJob, target)(this) }
        }
    }

    internal suspend fun restoreConnectionAfterDebug(context: Context, traceJob: Job?, restoreTarget: IndexedServer) {
        // Waits for the whole trace, including its report, and then reconnects through the normal
        // serialized connect path.
        traceJob?.join()
        startConnect(context, restoreTarget.server, restoreTarget.key)
    }

    internal fun updateDebugStage(text: String) = _uiState.update { it.copy(debugTrace = it.debugTrace.copy(stage = text)) }

    /**
     * Combines the outcome line, the elapsed seconds with one decimal, and whether a report path
     * was saved.
     */
    internal fun debugOutcomeMessage(outcome: DebugTraceReport.Outcome, elapsedSec: Double, savedPath: String?): String {
        val result = when (outcome) {
            is DebugTraceReport.Outcome.Connected -> "Подключились, ответ за ${outcome.latencyMs} мс"
            is DebugTraceReport.Outcome.Failed -> "Не подключились: ${outcome.reason}"
        }
        val file = if (savedPath != null) "отчёт сохранён" else "отчёт сохранить не удалось"
        return "$result. Трейс ${elapsedSec.format1()} с, $file."
    }

    fun cancelDebugTrace() {
        // Set before cancel so that the trace's cleanup sees a user cancellation.
        debugCancelledByUser = true
        debugJob?.cancel()
    }

    fun consumeDebugTrace() = _uiState.update { it.copy(debugTrace = DebugTraceState()) }

    fun previewServerConfig(context: Context, server: ServerConfig, serverKey: String) {
        // The dialog opens in a loading state first.
        _uiState.update {
            it.copy(configPreview = ConfigPreviewState(visible = true, serverName = server.name.ifBlank { server.address }, isLoading = true))
        }
        viewModelScope.launch {
            // Either json or error is filled: a failure leaves json empty and puts the message
            // into error.
            val result = runCatching { previewServerConfigResult(server, serverKey, context) }
            _uiState.update {
                it.copy(
                    configPreview = it.configPreview.copy(
                        isLoading = false,
                        json = result.getOrDefault(""),
                        error = result.exceptionOrNull()?.let { e -> e.message ?: e.javaClass.simpleName },
                    ),
                )
            }
        }
    }

    fun dismissConfigPreview() = _uiState.update { it.copy(configPreview = ConfigPreviewState()) }

    /**
     * Re-indents with two spaces. Text that is not a JSON object throws JSONException.
     */
    internal fun prettyJson(json: String): String = JSONObject(json).toString(2)

    // --- Настройки ---

    private fun restoreSettings() = _uiState.update {
        // Each stored value falls back to the state's current default when absent. The system-DNS
        // mix flag comes from SystemDnsMix, not from these prefs.
        it.copy(
            autoPingOnStart = preferences.getBoolean(KEY_AUTO_PING_ON_START, it.autoPingOnStart),
            resolveExitOnPing = preferences.getBoolean(KEY_RESOLVE_EXIT_ON_PING, it.resolveExitOnPing),
            checkUrl = preferences.getString(KEY_CHECK_URL, null) ?: it.checkUrl,
            dnsOverride = preferences.getString(KEY_DNS_OVERRIDE, null) ?: it.dnsOverride,
            mixSystemDnsIntoXdns = SystemDnsMix.enabled(context),
            developerModeEnabled = preferences.getBoolean(KEY_DEVELOPER_MODE, it.developerModeEnabled),
            speedUnit = SpeedUnit.fromId(preferences.getString(KEY_SPEED_UNIT, null)),
            showTrafficGraph = preferences.getBoolean(KEY_SHOW_TRAFFIC_GRAPH, it.showTrafficGraph),
            reconnectPriority = ReconnectPriority.fromId(preferences.getString(KEY_RECONNECT_PRIORITY, null)),
        )
    }

    fun setAutoPingOnStart(value: Boolean) {
        // Each setter writes the pref asynchronously with apply and then updates the state, so the
        // UI does not wait for the disk.
        preferences.edit().putBoolean(KEY_AUTO_PING_ON_START, value).apply()
        _uiState.update { it.copy(autoPingOnStart = value) }
    }

    fun setResolveExitOnPing(value: Boolean) {
        preferences.edit().putBoolean(KEY_RESOLVE_EXIT_ON_PING, value).apply()
        _uiState.update { it.copy(resolveExitOnPing = value) }
    }

    fun setCheckUrl(value: String) {
        preferences.edit().putString(KEY_CHECK_URL, value).apply()
        _uiState.update { it.copy(checkUrl = value) }
    }

    fun setDnsOverride(value: String) {
        preferences.edit().putString(KEY_DNS_OVERRIDE, value).apply()
        _uiState.update { it.copy(dnsOverride = value) }
    }

    fun setMixSystemDnsIntoXdns(value: Boolean) {
        // This flag is stored by SystemDnsMix, not in vpn_settings.
        SystemDnsMix.setEnabled(context, value)
        _uiState.update { it.copy(mixSystemDnsIntoXdns = value) }
    }

    fun setDeveloperModeEnabled(value: Boolean) {
        preferences.edit().putBoolean(KEY_DEVELOPER_MODE, value).apply()
        _uiState.update { it.copy(developerModeEnabled = value) }
    }

    fun setSpeedUnit(value: SpeedUnit) {
        preferences.edit().putString(KEY_SPEED_UNIT, value.id).apply()
        _uiState.update { it.copy(speedUnit = value) }
    }

    fun setShowTrafficGraph(value: Boolean) {
        preferences.edit().putBoolean(KEY_SHOW_TRAFFIC_GRAPH, value).apply()
        _uiState.update { it.copy(showTrafficGraph = value) }
    }

    fun setReconnectPriority(value: ReconnectPriority) {
        preferences.edit().putString(KEY_RECONNECT_PRIORITY, value.id).apply()
        _uiState.update { it.copy(reconnectPriority = value) }
    }

    companion object {
        // Файл и ключи, которые читают классы vpn/ (HealthReporter, EmergencyReconnector).
        private const val SETTINGS_PREFS = "vpn_settings"
        private const val KEY_CHECK_URL = "check_url"
        private const val KEY_DNS_OVERRIDE = "dns_override"
        private const val KEY_RECONNECT_PRIORITY = "reconnect_priority"
        /**
         * Restored in init to reselect the server.
         */
        private const val KEY_LAST_SELECTED_SERVER = "last_selected_server_key"
        /**
         * Rewritten on every select. Failover and auto-select also reach select or update the
         * selection.
         */
        private const val KEY_ANCHOR_SERVER = "anchor_server_key"
        private const val KEY_AUTO_PING_ON_START = "auto_ping_on_start"
        private const val KEY_RESOLVE_EXIT_ON_PING = "resolve_exit_on_ping"
        private const val KEY_DEVELOPER_MODE = "developer_mode_enabled"
        private const val KEY_SPEED_UNIT = "speed_unit"
        private const val KEY_SHOW_TRAFFIC_GRAPH = "show_traffic_graph"

        /**
         * Queried only through the connected tunnel's SOCKS port.
         */
        private const val EXIT_IP_LOOKUP_URL = "https://ipwho.is/"
        /**
         * Maximum number of concurrent auto-select probes.
         */
        private const val PING_PERMITS = 6

        /**
         * Ignores modelClass and always builds a VpnViewModel with the application context, so it
         * must only be used for this type.
         */
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = VpnViewModel(context.applicationContext) as T
        }
    }
}
