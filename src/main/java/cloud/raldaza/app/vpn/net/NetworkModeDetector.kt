/*
 * Classifies the active network as normal internet, whitelist-only or unknown by sending HTTPS
 * HEAD requests to two host groups, and publishes the verdict through a state flow. ensureStarted
 * subscribes once to NetworkMonitor probe sessions. For each connected session it merges manual
 * refreshes and network changes, starts with an immediate trigger, and runs detectWithRetry; a
 * newer trigger cancels the run in progress. detectOnce checks the unknown backoff and the
 * per-network cache before it calls probeNetwork, which races the global group against a delayed
 * whitelist group. The cache and backoff fields are volatile state written by detectOnce,
 * invalidate and the session collector.
 */
package cloud.raldaza.app.vpn.net

import android.content.Context
import android.net.Network
import android.os.SystemClock
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.RaldazaDispatchers
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

/**
 * Детекция режима сети «обычный интернет / белый список» по набору проверочных
 * хостов. Уверенный вердикт кешируется по активной сети, после неопределённого
 * результата повторные замеры на той же сети ненадолго откладываются.
 */
object NetworkModeDetector {
    /**
     * A confident verdict is reused on the same network handle for 15 minutes (900,000 ms), after
     * which detectOnce probes again.
     */
    private const val CACHE_TTL_MS = 15 * 60 * 1000L
    /**
     * After an UNKNOWN result, triggers on the same handle within 90 seconds get UNKNOWN without
     * probing.
     */
    private const val UNKNOWN_BACKOFF_MS = 90 * 1000L
    /**
     * Cap on one whole probeNetwork run; if it expires, the result counts as UNKNOWN.
     */
    private const val DETECT_BUDGET_MS = 40_000L
    private const val PROBE_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/120.0.0.0 Mobile Safari/537.36"

    /**
     * Stays UNKNOWN until the first detection completes.
     */
    private val _mode = MutableStateFlow(NetworkMode.UNKNOWN)
    val mode: StateFlow<NetworkMode> = _mode.asStateFlow()
    /**
     * Makes sure the session collector is launched at most once, although
     * NetworkMonitor.ensureStarted runs on every call.
     */
    private val started = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + RaldazaDispatchers.probes)
    /**
     * The single extra buffer slot lets tryEmit hand over one pending refresh while the collector
     * is busy.
     */
    private val refreshes = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * Handle whose confident verdict is cached; null means there is no usable cache.
     */
    @Volatile
    private var cachedHandle: Long? = null

    @Volatile
    private var cachedAt = 0L

    /**
     * elapsedRealtime deadline of the UNKNOWN backoff; it applies only while the active handle
     * equals unknownHandle.
     */
    @Volatile
    private var unknownUntil = 0L

    @Volatile
    private var unknownHandle = 0L

    // Русские сервисы должны отвечать как минимум группой, чтобы засчитать
    // признак белого списка.
    internal val WHITELIST_HOSTS = listOf(
        "ya.ru", "www.gosuslugi.ru", "cdn.tbank.ru", "api.vk.ru",
        "web.max.ru", "wb.ru", "mts.ru", "www.ozon.ru"
    )

    // Один живой глобальный хост достаточен для уверенного «обычного интернет».
    internal val GLOBAL_HOSTS = listOf(
        "www.wikipedia.org", "www.microsoft.com", "www.apple.com",
        "stackoverflow.com", "www.mozilla.org", "www.debian.org"
    )

    fun ensureStarted(context: Context) {
        NetworkMonitor.ensureStarted(context)
        if (!started.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        scope.launch {
            // collectLatest cancels any detection still running when a new session value arrives.
            NetworkMonitor.probeSessions(appContext).collectLatest { connected ->
                if (connected == null) {
                    // On disconnection the cache and the backoff handle are dropped, so the next
                    // session probes from scratch.
                    cachedHandle = null
                    unknownHandle = 0L
                    _mode.value = NetworkMode.UNKNOWN
                    return@collectLatest
                }
                val triggers = merge(
                    refreshes,
                    NetworkMonitor.changes.map { "смена сети" }
                )
                // onStart gives each session an immediate detection; collectLatest lets a newer
                // trigger cancel the one in flight.
                triggers.onStart { emit("туннель подключён") }.collectLatest { reason ->
                    detectWithRetry(reason)
                }
            }
        }
    }

    /** Принудительно пересчитать режим по активной сети. */
    fun refreshAsync(reason: String) {
        refreshes.tryEmit(reason)
    }

    /**
     * Makes at most one extra attempt, 12 seconds later, and only when the first attempt is
     * UNKNOWN and a network still exists.
     */
    private suspend fun detectWithRetry(reason: String) {
        if (detectOnce(reason) != NetworkMode.UNKNOWN) return
        if (!NetworkMonitor.state.value.hasNetwork) return
        delay(12_000)
        // The retry probes the same network again: the UNKNOWN backoff is for other triggers.
        unknownUntil = 0L
        detectOnce("$reason, повтор")
    }

    private suspend fun detectOnce(reason: String): NetworkMode {
        val state = NetworkMonitor.state.value
        if (!state.hasNetwork) {
            cachedHandle = null
            _mode.value = NetworkMode.UNKNOWN
            return NetworkMode.UNKNOWN
        }
        val handle = NetworkMonitor.activeNetworkHandle()
        // The backoff is checked before the cache. Example: UNKNOWN on handle 7 at t=0; a trigger
        // at t=30 s returns UNKNOWN at once, and one at t=95 s probes again.
        if (SystemClock.elapsedRealtime() < unknownUntil && handle == unknownHandle) {
            return NetworkMode.UNKNOWN
        }
        // A cache hit needs the same handle, an age under the TTL, and a current mode other than
        // UNKNOWN.
        val cachedNetwork = cachedHandle
        if (cachedNetwork == handle &&
            SystemClock.elapsedRealtime() - cachedAt < CACHE_TTL_MS &&
            _mode.value != NetworkMode.UNKNOWN
        ) {
            return _mode.value
        }
        // The active network is passed in so that probes go through it; a null network uses the
        // default connection.
        val result = withTimeoutOrNull(DETECT_BUDGET_MS) {
            probeNetwork(NetworkMonitor.activeNetwork())
        }
            ?: NetworkMode.UNKNOWN
        if (result != NetworkMode.UNKNOWN) {
            cachedHandle = handle
            cachedAt = SystemClock.elapsedRealtime()
            unknownUntil = 0L
        } else {
            // An UNKNOWN result clears the cache and starts the backoff for this handle.
            cachedHandle = null
            unknownUntil = SystemClock.elapsedRealtime() + UNKNOWN_BACKOFF_MS
            unknownHandle = handle
        }
        // Only changes are logged, so repeated identical verdicts stay out of the log.
        if (_mode.value != result) {
            CoreLogStore.append("Режим сети: ${log(result)} ($reason)")
        }
        _mode.value = result
        return result
    }

    /**
     * Forces the next detectOnce to probe. It does not touch the backoff or the published mode.
     */
    fun invalidate() {
        cachedHandle = null
    }

    // Глобальные и белосписочные хосты проверяются параллельно; проверка
    // белого списка стартует с небольшой задержкой и отменяется, если
    // глобальный хост ответил.
    private suspend fun probeNetwork(network: Network?): NetworkMode = coroutineScope {
        // The 1.5 s delay lets a fast global answer cancel this group before it sends any request.
        val whitelistSuccesses = async {
            delay(1_500)
            countSuccesses(WHITELIST_HOSTS, WHITELIST_TIMEOUT_MS, network, WHITELIST_MIN_SUCCESSES)
        }
        var standard = countSuccesses(GLOBAL_HOSTS, GLOBAL_TIMEOUT_MS, network, 1)
        // If no global host answers, the first two hosts are tried again with a 6 s timeout.
        if (standard == 0) {
            // Повторяем только на первых хостах с более длинным timeout.
            standard = countSuccesses(
                GLOBAL_HOSTS.take(GLOBAL_RETRY_COUNT),
                GLOBAL_RETRY_TIMEOUT_MS,
                network,
                1
            )
        }
        if (standard > 0) {
            whitelistSuccesses.cancel()
            return@coroutineScope NetworkMode.NORMAL
        }
        // standard is 0 here, so the verdict depends only on the whitelist count, and await waits
        // for that group to finish.
        decide(standard, whitelistSuccesses.await())
    }

    /** Чистое правило: режим по числу успешных глобальных и белосписочных проверок. */
    internal fun decide(globalOk: Int, whitelistOk: Int): NetworkMode = when {
        // Examples: decide(0, 2) is WHITELIST, decide(0, 1) is UNKNOWN, decide(1, 0) is NORMAL.
        globalOk > 0 -> NetworkMode.NORMAL
        whitelistOk >= WHITELIST_MIN_SUCCESSES -> NetworkMode.WHITELIST
        else -> NetworkMode.UNKNOWN
    }

    private fun log(mode: NetworkMode): String = when (mode) {
        NetworkMode.NORMAL -> "обычный интернет"
        NetworkMode.WHITELIST -> "белый список"
        NetworkMode.UNKNOWN -> "не определён"
    }

    /**
     * Probes every host concurrently and counts results in the order they finish. It stops when
     * stopAt successes are reached, when every host has reported, or after timeoutMs plus the
     * grace period. Example: 8 whitelist hosts with stopAt 2 return 2 after the second success,
     * and the rest are cancelled.
     */
    private suspend fun countSuccesses(
        hosts: List<String>,
        timeoutMs: Int,
        network: Network?,
        stopAt: Int
    ): Int = coroutineScope {
        // Capacity equals the host count, so every trySend succeeds even after the reader has
        // stopped.
        val results = Channel<Boolean>(hosts.size)
        val jobs = hosts.map { host ->
            launch {
                results.trySend(probeHost(host, network, timeoutMs))
            }
        }
        var successes = 0
        var checked = 0
        // On timeout, the successes counted so far are returned.
        withTimeoutOrNull(timeoutMs + GROUP_GRACE_MS) {
            while (checked < hosts.size && successes < stopAt) {
                if (results.receive()) successes++
                checked++
            }
        }
        // Оставшиеся проверки больше не нужны.
        jobs.forEach { it.cancel() }
        successes
    }

    private suspend fun probeHost(host: String, network: Network?, timeoutMs: Int): Boolean =
        withContext(RaldazaDispatchers.probes) {
            // HEAD: тело ответа не нужно. Любой HTTP-код, включая 4xx/5xx, — это
            // ответ, то есть TLS-рукопожатие и маршрут прошли.
            runCatching {
                // Any exception, including a malformed URL, a failed connection or a timeout,
                // becomes false through getOrDefault.
                val url = URL("https://$host/")
                val connection = (network?.openConnection(url) ?: url.openConnection())
                    as HttpsURLConnection
                connection.readCancellable {
                    connection.requestMethod = "HEAD"
                    connection.connectTimeout = timeoutMs
                    connection.readTimeout = timeoutMs
                    // Redirects are not followed, so a 3xx response counts as an answer by itself.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Connection", "close")
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    connection.setRequestProperty("User-Agent", PROBE_USER_AGENT)
                    // HttpURLConnection returns -1 when the reply is not valid HTTP, so only a
                    // real status code counts.
                    connection.responseCode > 0
                }
            }.getOrDefault(false)
        }

    private const val WHITELIST_TIMEOUT_MS = 4_000
    private const val GLOBAL_TIMEOUT_MS = 5_000
    // Запас сверх таймаута одной проверки на сбор ответов всей группы.
    private const val GROUP_GRACE_MS = 1_500L
    private const val GLOBAL_RETRY_COUNT = 2
    private const val GLOBAL_RETRY_TIMEOUT_MS = 6_000
    /**
     * The same threshold serves as the stopAt of the whitelist group and as the WHITELIST rule in
     * decide.
     */
    const val WHITELIST_MIN_SUCCESSES = 2
}
