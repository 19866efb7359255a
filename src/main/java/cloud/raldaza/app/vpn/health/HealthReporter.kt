/*
 * Runs a background loop that, for each HTTP subscription whose panel asks for health reports,
 * downloads the subscription, probes its servers through XrayProbe and POSTs an encoded report
 * back to the same URL. ensureStarted launches the loop once. The loop wakes on a timer or on a
 * request from sendNowAsync, then runs runDue for the scheduled subscriptions or sendNow for all
 * of them, and roundMutex keeps the two apart. Per-subscription schedule state (interval index,
 * next time, last start, 404 suppression, per-host send-after) lives in one SharedPreferences
 * file, with keys built from truncated hashes. Each round yields a LogEntry, which addLog puts at
 * the front of the log flow and writes to a JSON file.
 */
package cloud.raldaza.app.vpn.health

import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.BatteryManager
import cloud.raldaza.app.data.DeviceIdentity
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.parser.SubscriptionParser
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.LocalSocks
import cloud.raldaza.app.vpn.RaldazaDispatchers
import cloud.raldaza.app.vpn.XrayProbe
import cloud.raldaza.app.vpn.net.NetworkMode
import cloud.raldaza.app.vpn.net.NetworkModeDetector
import cloud.raldaza.app.vpn.net.NetworkMonitor
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single process-wide instance, so the flows, flags, mutex and scope below are shared by every
 * caller and by the background loop.
 */
object HealthReporter {
    /**
     * Only used in ensureStarted, to cancel any JobScheduler job registered under this id before
     * the in-process loop takes over.
     */
    const val JOB_ID = 4207

    private const val PREFS = "health_report"
    private const val SETTINGS_PREFS = "vpn_settings"

    /**
     * The first wait is 3 minutes (3 * 60,000 ms). Every later wait is LOOP_TICK_MS, one minute.
     */
    private const val FIRST_DELAY_MS = 3 * 60_000L
    private const val LOOP_TICK_MS = 60_000L
    private const val MODE_WAIT_MS = 15_000L
    /**
     * 480,000 ms is 8 minutes, the limit that round's timeout note reports.
     */
    private const val ROUND_TIMEOUT_MS = 480_000L
    /**
     * Floor for the next-round delay: sched(60) gives 60,000 ms, which is raised to 300,000.
     * sched(600) gives 600,000 and is kept.
     */
    private const val MIN_EVERY_MS = 300_000L
    /**
     * 43,200,000 ms is 12 hours, how long a 404 from the panel keeps a subscription out of
     * scheduled and manual rounds.
     */
    private const val GONE_MS = 43_200_000L

    private const val DIRECT_TIMEOUT_MS = 5000
    private const val HTTP_TIMEOUT_MS = 20_000

    /**
     * 16 * 1024 * 1024 bytes. A longer subscription body is cut at this length, not rejected.
     */
    private const val MAX_BODY_BYTES = 16 * 1024 * 1024

    /**
     * After the panel accepts a report, the same host gets no new send until 242,000 ms (4 min 2
     * s) later. This is enforced through earliestSendAt.
     */
    private const val PANEL_MIN_GAP_MS = 242_000L

    /**
     * Each concurrent probe takes a slot from 0 to workers-1 and passes PING_INDEX_BASE + slot to
     * XrayProbe. With 4 workers the values are 1100..1103, and no two running probes share one.
     */
    private const val PING_INDEX_BASE = 1100
    private const val PROBE_SAMPLES = 2
    /**
     * Manual rounds probe up to 4 servers at once, scheduled rounds up to 2.
     */
    private const val PROBE_WORKERS_BACKGROUND = 2
    private const val PROBE_WORKERS_MANUAL = 4

    /**
     * Sent as the User-Agent on every panel request built by open.
     */
    private const val SUBSCRIPTION_USER_AGENT = "Happ/4.0.1"

    /**
     * The log keeps the newest 40 entries, newest first, both in memory and in the persisted file.
     */
    private const val LOG_MAX = 40
    private val _log = MutableStateFlow<List<LogEntry>>(emptyList())
    val log: StateFlow<List<LogEntry>> = _log.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Epoch milliseconds until which roundInner is holding back its send to honour the host's
     * send-after time. It is 0 whenever no such wait is in progress.
     */
    private val _waitingUntil = MutableStateFlow(0L)
    val waitingUntil: StateFlow<Long> = _waitingUntil.asStateFlow()
    /**
     * Makes ensureStarted launch the loop only on its first call.
     */
    private val started = AtomicBoolean(false)
    private val logLoaded = AtomicBoolean(false)

    /**
     * runDue runs inside it (taken by the loop) and sendNowExclusive runs inside it (taken by
     * sendNow), so a scheduled round and a manual round never overlap.
     */
    internal val roundMutex = Mutex()

    /**
     * SupervisorJob keeps a failing child, such as a loadLog coroutine, from cancelling the
     * long-running loop in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + RaldazaDispatchers.probes)
    /**
     * The one-slot replay keeps a request made while a round runs (and the loop is not waiting in
     * first()) until the loop takes it; the loop then clears it.
     */
    internal val manualRequests = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Stays false until the loop's first sync step is done. While it is false, sendNowAsync
     * ignores requests.
     */
    internal val _enabled = MutableStateFlow(false)

    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /**
     * Repeated calls return at once. Only the first caller's application context is captured for
     * the loop's lifetime.
     */
    fun ensureStarted(context: Context) {
        if (!started.compareAndSet(false, true)) return
        val app = context.applicationContext
        app.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        // The loop never ends on its own. Only cancellation of scope stops it.
        scope.launch {
            if (!prefs(app).contains(KEY_INDEX)) {
                // Sync runs only while no "index" is stored, so the first round has an index to use.
                sync(app, SubscriptionRepository(app).subscriptions)
            }
            _enabled.value = true
            // First pass waits longer; later passes wake on a tick or on a manual request.
            var wait = FIRST_DELAY_MS
            while (true) {
                // Yields the request if one arrives, or is already replayed, within wait. Yields
                // null on timeout, which means a scheduled pass.
                val request = withTimeoutOrNull(wait) { manualRequests.first() }
                // Clearing the replay slot stops the same request from starting a second manual
                // round on the next pass.
                if (request != null) manualRequests.resetReplayCache()
                wait = LOOP_TICK_MS
                try {
                    // A manual request goes through sendNow, which takes roundMutex itself. A
                    // timer pass takes the mutex here around runDue.
                    if (request != null) sendNow(app) else roundMutex.withLock { runDue(app) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogStore.append("Health: ${e.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * Rebuilds the whole index. Only http(s) subscriptions with a positive healthReportSec and at
     * least one server get an entry, keyed by URL, holding every and title. An empty or fully
     * filtered list stores "{}" and so clears every schedule. For a repeated URL, the later
     * subscription overwrites the earlier one.
     */
    fun sync(context: Context, subscriptions: List<Subscription>) {
        val json = JSONObject()
        subscriptions
            .filter { isHttpUrl(it.url) && it.info.healthReportSec > 0 && it.servers.isNotEmpty() }
            .forEach { subscription ->
                json.put(
                    subscription.url,
                    JSONObject().put("every", subscription.info.healthReportSec).put("title", subscription.title),
                )
            }
        // apply() commits in the background, while the in-memory preferences change immediately,
        // so readIndex sees the new index at once.
        prefs(context).edit().putString(KEY_INDEX, json.toString()).apply()
    }

    /**
     * Runs a round for each indexed subscription that is due. It is due only when its host's
     * send-after time has passed, it is not marked gone, its next time has come, and at least the
     * tier's minGapMs has passed since its last start. The tier depends on charging, unmetered
     * network and every.
     */
    internal suspend fun runDue(context: Context) {
        val app = context.applicationContext
        val index = readIndex(app)
        if (index.isEmpty()) return
        val device = deviceState(app)
        val unmetered = physicalNetwork(app)?.second?.unmetered == true
        val now = System.currentTimeMillis()
        val due = index.entries
            .distinctBy { HealthCodec.scheduleKey(it.key) }
            .filter { (url, entry) ->
                val key = HealthCodec.scheduleKey(url)
                now >= earliestSendAt(app, url) && !isGone(app, key, now) && now >= nextAt(app, key) &&
                    now - lastAt(app, key) >= HealthCodec.tier(device.charging, unmetered, entry.every).minGapMs
            }
        if (due.isEmpty()) return
        // Due entries run one after another. Network ability is checked again before each, so
        // losing the network partway skips the rest.
        for ((url, entry) in due) {
            currentCoroutineContext().ensureActive()
            if (NetworkMonitor.canProbe(app)) round(app, url, entry, manual = false)
        }
    }

    /**
     * Does nothing while disabled, busy or without a probe-capable network. tryEmit never
     * suspends, and with DROP_OLDEST a pending request is simply replaced.
     */
    fun sendNowAsync(context: Context) {
        if (_enabled.value && !_busy.value && NetworkMonitor.canProbe(context)) {
            manualRequests.tryEmit(Unit)
        }
    }

    internal suspend fun sendNow(app: Context) {
        // A second call made while a manual round is running returns at once. The flag is cleared
        // in finally, whatever the outcome.
        if (!_busy.compareAndSet(false, true)) return
        try {
        // Loads the persisted log before any round adds entries, so new entries are merged ahead
        // of old ones rather than lost.
        ensureLogLoaded(app)
        roundMutex.withLock { sendNowExclusive(app) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Catches any Throwable, not only exceptions, so a manual failure leaves a line in the
            // core log and busy is still reset.
            CoreLogStore.append("Health: ручная отправка упала: ${t.javaClass.simpleName}")
        } finally {
            _busy.value = false
        }
    }

    /**
     * Runs a manual round for every http(s) subscription, one per scheduleKey, regardless of due
     * times. Subscriptions the panel does not ask about, or that are marked gone, get a "skipped"
     * log entry instead of a round.
     */
    private suspend fun sendNowExclusive(app: Context) {
        val subscriptions = SubscriptionRepository(app).subscriptions
            .filter { isHttpUrl(it.url) }
            .distinctBy { HealthCodec.scheduleKey(it.url) }
        // With no subscriptions, only this skipped entry is logged, and the loop below has nothing
        // to iterate.
        if (subscriptions.isEmpty()) {
            addLog(app, LogEntry(
                at = System.currentTimeMillis(), sub = "", host = "", manual = true,
                status = "skipped", note = "Нет подписок по ссылке, отчитываться не о чем.",
            ))
        }
        val schedule = readIndex(app)
        subscriptions.forEach { subscription ->
            val base = schedule[subscription.url] ?: IndexEntry(subscription.info.healthReportSec, subscription.title)
            // When every is still 0, the JSON format is fetched once to read the header. A
            // positive value found this way is stored with updateEvery and used for this round.
            val entry = if (base.every != 0) base else {
                val nw = physicalNetwork(app)
                val every = fetch(app, subscription.url, "json", nw?.first)
                    .getOrNull()?.every?.also { updateEvery(app, subscription.url, it) }
                if (every != null) base.copy(every = every) else base
            }
            val skeleton = LogEntry(at = System.currentTimeMillis(), sub = subscription.title, host = hostOf(subscription.url), manual = true, status = "skipped", every = entry.every)
            when {
                // every 0 means the panel did not ask for reports.
                entry.every == 0 -> addLog(app, skeleton.copy(note = "Панель не просит отчётов: в ответе на подписку нет заголовка raldaza-health-report (или он 0)."))
                // A 404 within the last 12 hours suppresses manual sends as well.
                isGone(app, HealthCodec.scheduleKey(subscription.url), System.currentTimeMillis()) -> addLog(app, skeleton.copy(note = "Панель ответила 404, отчёты на эту подписку пока не шлются."))
                else -> round(app, subscription.url, entry, manual = true)
            }
        }
    }

    /**
     * Loads the log off the caller's thread. The UI can then read log once loading finishes.
     */
    fun loadLog(context: Context) {
        scope.launch { ensureLogLoaded(context) }
    }

    /**
     * Wraps roundInner with the 8-minute timeout and the app's traffic count. For example, 1,000
     * bytes before and 5,500 after records 4,500. traffic is -1 if either reading is unavailable
     * or the counter went down.
     */
    private suspend fun round(app: Context, url: String, entry: IndexEntry, manual: Boolean) {
        val trafficBefore = uidTraffic()
        // On timeout the partial result is lost, and a "failed" entry with only the subscription
        // fields is logged instead.
        val logEntry = withTimeoutOrNull(ROUND_TIMEOUT_MS) { roundInner(app, url, entry, manual) }
            ?: LogEntry(at = System.currentTimeMillis(), sub = entry.title, host = hostOf(url), manual = manual, status = "failed", note = "Раунд не уложился в 8 минут и прерван.", every = entry.every)
        val trafficAfter = uidTraffic()
        addLog(app, logEntry.copy(traffic = if (trafficBefore >= 0 && trafficAfter >= trafficBefore) trafficAfter - trafficBefore else -1))
    }

    /**
     * Performs one report round and returns its log entry. Steps: record the start, gather network
     * and device facts, check direct reachability, fetch both subscription formats, probe the
     * chosen servers in parallel, wait for the host's send-after time, POST the encoded report,
     * and map the panel's answer to a status. Every early return still goes through done, so the
     * caller always gets an entry.
     */
    internal suspend fun roundInner(app: Context, url: String, entry: IndexEntry, manual: Boolean): LogEntry {
        // kind is "json" for structured configs (which carry tags) and "raw" for share links
        // (which carry a line hash instead).
        class Candidate(val kind: String, val server: ServerConfig, val tags: List<String>, val hash: String)

        // The start time and the next time are stored before any early return. A skipped or failed
        // round therefore still counts as an attempt: with every = 600, no scheduled retry comes
        // within 600,000 ms.
        markStarted(app, HealthCodec.scheduleKey(url))
        pushNext(app, HealthCodec.scheduleKey(url), sched(entry.every))
        // Collects fields as the round progresses. done stamps the finish time and the outcome
        // onto whatever has been collected so far.
        var log = LogEntry(at = 0, sub = entry.title, host = hostOf(url), manual = manual, status = "", every = entry.every)
        fun done(status: String, note: String, code: Int = 0) =
            log.copy(at = System.currentTimeMillis(), status = status, note = note, code = code)

        val connected = VpnControllerHolder.get(app).state.value is VpnState.Connected
        val networksAll = networks(app)
        val physical = pickPhysical(networksAll)
        val netType = HealthCodec.netType(physical?.second)
        // If the network mode is still unknown, a refresh is started and the round waits up to 15
        // s for a result. Otherwise it goes on with "unknown".
        if (NetworkModeDetector.mode.value == NetworkMode.UNKNOWN) {
            NetworkModeDetector.refreshAsync("health")
            withTimeoutOrNull(MODE_WAIT_MS) { NetworkModeDetector.mode.first { it != NetworkMode.UNKNOWN } }
        }
        val mode = when (NetworkModeDetector.mode.value) {
            NetworkMode.NORMAL -> "open"
            NetworkMode.WHITELIST -> "whitelist"
            NetworkMode.UNKNOWN -> "unknown"
        }
        val device = deviceState(app)
        val unmetered = physical?.second?.unmetered == true
        // limited rounds probe only an economy subset of servers. Which tier applies depends on
        // charging, unmetered network and every.
        val limited = HealthCodec.tier(device.charging, unmetered, entry.every).subset
        log = log.copy(vpn = connected, netType = netType, mode = mode, limited = limited)

        // Without our own tunnel, any network flagged as VPN means another VPN is active. Probes
        // would go through it, so the round is skipped.
        if (!connected) {
            val viaVpn = networksAll.firstOrNull { (_, c) -> c.vpn }
            if (viaVpn != null) return done("skipped", "В системе включён другой VPN: пробы шли бы через него, раунд пропущен.")
        }

        val checkUrl = checkUrl(app)
        // Direct reachability uses the physical network if one was picked. If the check address
        // does not open, nothing is fetched, probed or sent.
        val directOk = directInternet(physical?.first, checkUrl)
        log = log.copy(direct = directOk)
        if (!directOk) return done("skipped", "Напрямую адрес проверки не открылся: пробы не запускались, отчёт не отправлен.")

        // An empty string when no IP service answered with an address-like body.
        val ip = directIp(physical?.first)
        log = log.copy(ip = ip)

        val parser = SubscriptionParser()
        val errors = mutableListOf<String>()
        var knownEvery: Int? = null
        val candidates = mutableListOf<Candidate>()
        // Both formats are fetched, JSON first. A 404 on either one marks the subscription gone
        // and ends the round. Other failures are noted and the loop moves on to the next format.
        for (format in listOf("json", "plain")) {
            val result = fetch(app, url, format, physical?.first)
            val failure = result.exceptionOrNull()
            if (failure is PanelStatus && failure.code == 404) {
                markGone(app, HealthCodec.scheduleKey(url))
                return done("rejected", "Панель не знает эту подписку (404 на скачивание), отчёты на неё пока не шлются.", 404)
            }
            if (failure != null) {
                errors += "${if (format == "json") "JSON" else "ссылки"}: ${failure.message ?: failure.javaClass.simpleName}"
                continue
            }
            val fetchedBody = result.getOrThrow()
            // The latest header seen wins. A value from the plain fetch overrides one from the
            // JSON fetch.
            knownEvery = fetchedBody.every ?: knownEvery
            if (format == "json") {
                val parsed = parser.parse(fetchedBody.text, url).servers
                parsed.forEach { server ->
                    if (!HealthCodec.isStub(server) && !server.isOlcrtc && !server.hasBalancer) {
                        candidates += Candidate("json", server, HealthCodec.tags(server), "")
                    }
                }
            } else {
                parser.links(fetchedBody.text).forEach { link ->
                    if (!HealthCodec.isStub(link.server) && !link.server.isOlcrtc) {
                        candidates += Candidate("raw", link.server, emptyList(), HealthCodec.linkHash(link.line))
                    }
                }
            }
        }
        if (knownEvery != null) updateEvery(app, url, knownEvery)
        // Candidates without endpoints are dropped, and the rest are capped at MAX_RESULTS in
        // fetch order, so JSON servers come ahead of raw links.
        val pickedFrom = candidates
            .filter { HealthCodec.endpoints(it.server).isNotEmpty() }
            .take(HealthCodec.MAX_RESULTS)
        val subset = if (limited) HealthCodec.pickSubset(pickedFrom, HealthCodec.ECONOMY_TARGETS) else pickedFrom
        // An empty subset with no download errors means the panel listed no usable servers. With
        // errors, it means the downloads failed.
        if (subset.isEmpty()) {
            val reason = if (errors.isEmpty()) "В выдаче нет серверов."
            else "Подписку не удалось скачать: ${errors.joinToString("; ")}"
            return done("failed", reason, 0)
        }
        val dns = dnsFor(app, url)
        val probe = XrayProbe(app)
        val workers = if (manual) PROBE_WORKERS_MANUAL else PROBE_WORKERS_BACKGROUND
        // The channel serves as a counting semaphore: it is filled with slot numbers 0 until
        // workers-1. For example, with 5 candidates and 2 workers, 3 coroutines wait in receive
        // until a slot is returned.
        val slots = Channel<Int>(workers)
        repeat(workers) { slots.trySend(it) }
        // All probes run inside coroutineScope. If one throws, the others are cancelled and the
        // exception leaves roundInner.
        val results = coroutineScope {
            subset.map { candidate ->
                async(RaldazaDispatchers.probes) {
                    val slot = slots.receive()
                    try {
                        probe.probe(candidate.server, candidate.tags, dns, checkUrl, PING_INDEX_BASE + slot, PROBE_SAMPLES)
                            .copy(fmt = candidate.kind, link = candidate.hash)
                    } finally {
                        // Returning the slot in finally frees it after a failure too. The
                        // channel's capacity equals the number of slots, so trySend always has
                        // room.
                        slots.trySend(slot)
                    }
                }
            }.awaitAll()
        }

        // Download errors from a format that failed are prefixed to the note of the "sent" or
        // delivery-failure entry.
        val skippedNote = if (errors.isEmpty()) "" else "Не скачалось: ${errors.joinToString("; ")}. "
        log = log.copy(results = results)
        val report = HealthReport(
            version = appVersion(app),
            core = coreVersion(app),
            at = System.currentTimeMillis() / 1000,
            ip = ip,
            netType = netType,
            direct = directOk,
            vpn = connected,
            mode = mode,
            results = results,
        )
        // An encoding exception ends the round as "failed", and nothing is sent.
        val payload = runCatching { HealthCodec.encode(report) }.getOrNull()
            ?: return done("failed", "Отчёт не удалось упаковать.")
        log = log.copy(bytes = payload.length)
        // The send waits for the host's send-after time, and this wait counts toward the 8-minute
        // round timeout. waitingUntil shows the target while the wait lasts and goes back to 0
        // even if the wait is cancelled.
        val sendAt = earliestSendAt(app, url)
        val wait = sendAt - System.currentTimeMillis()
        if (wait > 0L) {
            _waitingUntil.value = sendAt
            try { delay(wait) } finally { _waitingUntil.value = 0L }
        }
        // A network or I/O failure during the POST ends the round as "failed". HTTP status codes
        // arrive in delivered instead.
        val delivered = deliver(app, url, payload, physical?.first).getOrElse { failure ->
            return done("failed", skippedNote + "Не дошло до панели: ${failure.message ?: failure.javaClass.simpleName}")
        }
        // Any interval header on the POST response updates the index, just as one on a
        // subscription fetch does.
        delivered.every?.let { updateEvery(app, url, it) }
        return when (delivered.code) {
            200, 204 -> {
                // After an accepted report, the host's send-after time moves PANEL_MIN_GAP_MS
                // ahead.
                setEarliestSend(app, url, System.currentTimeMillis() + PANEL_MIN_GAP_MS)
                done("sent", skippedNote + "Панель приняла отчёт.", delivered.code)
            }
            404 -> {
                // A 404 on delivery marks the subscription gone for 12 hours, the same as a 404 on
                // download.
                markGone(app, HealthCodec.scheduleKey(url))
                done("rejected", "Панель не знает эту подписку (404), отчёты на неё пока не шлются.", 404)
            }
            429 -> {
                // A numeric Retry-After in seconds is used when present; for example, 120 gives
                // 120,000 ms. Without it, the delay is 242,000 ms. The delay moves both the host's
                // send-after time and the next scheduled time, the latter only if it lies later.
                val wait = (delivered.retryAfterSec?.let { it * 1000L }) ?: PANEL_MIN_GAP_MS
                setEarliestSend(app, url, System.currentTimeMillis() + wait)
                pushNext(app, HealthCodec.scheduleKey(url), wait)
                done("rejected", "Слишком часто: панель приняла отчёт с этого устройства недавно.", 429)
            }
            else -> done("rejected", "Панель ответила HTTP ${delivered.code}.", delivered.code)
        }
    }

    /**
     * Performs a conditional GET. When both cache files exist, the stored ETag is sent as
     * If-None-Match, and a 304 returns the stored body. A 2xx body is cached only if the response
     * carries an ETag. Any other status becomes a PanelStatus failure. The interval header is read
     * for every status.
     */
    private suspend fun fetch(app: Context, url: String, format: String, net: Network?): Result<Fetched> =
        withContext(RaldazaDispatchers.probes) {
            runCatching {
                val (bodyFile, etagFile) = cacheFiles(app, url, format)
                val connection = open(url, net, null)
                try {
                    connection.setRequestProperty("Accept", if (format == "json") "application/json" else "text/plain")
                    // The ETag is used only when the body file also exists, so a 304 never points
                    // at a missing cached body.
                    val cachedEtag = etagFile.takeIf { it.exists() && bodyFile.exists() }?.readText()
                    if (!cachedEtag.isNullOrBlank()) connection.setRequestProperty("If-None-Match", cachedEtag)
                    val code = connection.responseCode
                    val every = connection.getHeaderField("raldaza-health-report")?.trim()?.toIntOrNull()
                    val text = when (code) {
                        HttpURLConnection.HTTP_NOT_MODIFIED -> bodyFile.readText()
                        in 200..299 -> {
                            // Reads at most MAX_BODY_BYTES and decodes them as UTF-8.
                            val body = connection.inputStream.use { it.readBytesLimited(MAX_BODY_BYTES) }
                                .toString(Charsets.UTF_8)
                            connection.getHeaderField("ETag")?.let { etag ->
                                bodyFile.parentFile?.mkdirs()
                                bodyFile.writeText(body)
                                etagFile.writeText(etag)
                            }
                            body
                        }
                        else -> throw PanelStatus(code)
                    }
                    Fetched(text, every)
                } finally {
                    connection.disconnect()
                }
            }
        }

    /**
     * POSTs the report text to the subscription URL itself and returns the status code, whatever
     * it is. Retry-After is read only as whole seconds, so an HTTP-date value gives null. Only I/O
     * failures come back as a failed Result.
     */
    private suspend fun deliver(app: Context, url: String, payload: String, net: Network?): Result<Delivered> =
        withContext(RaldazaDispatchers.probes) {
            runCatching {
                val connection = open(url, net, null)
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                    val code = connection.responseCode
                    Delivered(
                        code,
                        connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull(),
                        connection.getHeaderField("raldaza-health-report")?.trim()?.toIntOrNull(),
                    )
                } finally {
                    connection.disconnect()
                }
            }
        }

    /**
     * A proxy takes precedence over a network, which takes precedence over the default route.
     * Every request carries the timeouts, the user agent, the device identity headers and the
     * health capability header.
     */
    internal fun open(url: String, net: Network?, proxy: Proxy?): HttpURLConnection {
        val connection = when {
            proxy != null -> URL(url).openConnection(proxy)
            net != null -> net.openConnection(URL(url))
            else -> URL(url).openConnection()
        } as HttpURLConnection
        connection.connectTimeout = HTTP_TIMEOUT_MS
        connection.readTimeout = HTTP_TIMEOUT_MS
        connection.requestMethod = "GET"
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", SUBSCRIPTION_USER_AGENT)
        DeviceIdentity.subscriptionHeaders().forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        connection.setRequestProperty("x-raldaza-health-cap", "2")
        return connection
    }

    /**
     * A SOCKS proxy on the loopback port reported by LocalSocks, or null when no local port is
     * active.
     */
    internal fun tunnelProxy(app: Context) =
        LocalSocks.activePort(app)?.let { Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", it)) }

    /**
     * Redirects are not followed, so any status from 200 to 399 counts as reachable. Timeouts and
     * other exceptions give false.
     */
    private suspend fun directInternet(net: Network?, checkUrl: String): Boolean =
        withContext(RaldazaDispatchers.probes) {
            runCatching {
                val target = URL(checkUrl)
                val connection = (net?.openConnection(target) ?: target.openConnection()) as HttpURLConnection
                connection.connectTimeout = DIRECT_TIMEOUT_MS
                connection.readTimeout = DIRECT_TIMEOUT_MS
                connection.instanceFollowRedirects = false
                try {
                    connection.responseCode in 200..399
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(false)
        }

    /**
     * Asks each public IP echo service in turn and returns the first answer that matches
     * IP_LITERAL. Each answer is limited to 64 bytes and trimmed. The result is an empty string if
     * none qualifies.
     */
    private suspend fun directIp(net: Network?): String =
        withContext(RaldazaDispatchers.probes) {
            for (service in IP_SERVICES) {
                val ip = runCatching {
                    val target = URL(service)
                    val connection = (net?.openConnection(target) ?: target.openConnection()) as HttpURLConnection
                    connection.connectTimeout = DIRECT_TIMEOUT_MS
                    connection.readTimeout = DIRECT_TIMEOUT_MS
                    try {
                        connection.inputStream.use { it.readBytesLimited(64) }.toString(Charsets.UTF_8).trim()
                    } finally {
                        connection.disconnect()
                    }
                }.getOrNull()
                if (ip != null && IP_LITERAL.matches(ip)) return@withContext ip
            }
            ""
        }

    /**
     * Lists every network that has capabilities, with flags for pickPhysical. A network counts as
     * VPN if it has VPN transport or lacks NOT_VPN.
     */
    private fun networks(app: Context): List<Pair<Network, NetCandidate>> {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        return cm.allNetworks.mapNotNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
            network to NetCandidate(
                network.networkHandle,
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            )
        }
    }

    /**
     * Lets HealthCodec choose among the candidates, giving it the active network's handle, then
     * finds the matching Network by comparing candidates with ==.
     */
    private fun pickPhysical(all: List<Pair<Network, NetCandidate>>): Pair<Network, NetCandidate>? {
        val candidates = all.map { it.second }
        val activeHandle = NetworkMonitor.activeNetwork()?.networkHandle
        val pick = HealthCodec.pickPhysical(candidates, activeHandle) ?: return null
        return all.firstOrNull { it.second == pick }
    }

    private fun physicalNetwork(app: Context) = pickPhysical(networks(app))

    /**
     * Treats a missing BatteryManager as not charging.
     */
    private fun deviceState(app: Context): DeviceState {
        val manager = app.getSystemService(BatteryManager::class.java)
        return DeviceState(charging = manager?.isCharging == true)
    }

    /**
     * A negative reading from either counter means unsupported, and the method returns -1.
     */
    private fun uidTraffic(): Long {
        val uid = android.os.Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        return if (rx < 0 || tx < 0) -1 else rx + tx
    }

    /**
     * Runs the bundled libxray.so with "version" and reads at most 400 characters of its combined
     * output. It extracts the first version triple that follows "Xray"; for example, "Xray 1.8.4
     * (...)" gives "1.8.4". The result is cached per app version. An empty result is not cached,
     * so the next report tries again.
     */
    private fun coreVersion(app: Context): String {
        val key = KEY_CORE + appVersion(app)
        val prefs = prefs(app)
        prefs.getString(key, null)?.let { return it }
        val version = runCatching {
            val binary = File(app.applicationInfo.nativeLibraryDir, "libxray.so")
            val process = ProcessBuilder(binary.absolutePath, "version").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText().take(400) }
            process.waitFor()
            CORE_VERSION.find(output)?.groupValues?.get(1).orEmpty()
        }.getOrDefault("")
        if (version.isNotBlank()) prefs.edit().putString(key, version).apply()
        return version
    }

    /**
     * A missing or unparseable index gives an empty map. Entries whose every is missing or not
     * positive are dropped, so callers see only subscriptions that asked for reports.
     */
    private fun readIndex(app: Context): Map<String, IndexEntry> {
        val raw = prefs(app).getString(KEY_INDEX, null) ?: return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        return json.keys().asSequence().associateWith { url ->
            json.optJSONObject(url).let { IndexEntry(it?.optInt("every").orZero(), it?.optString("title").orEmpty()) }
        }.filterValues { it.every > 0 }
    }

    /**
     * Writes only when the value changes. A positive value for an unknown URL adds an entry with
     * an empty title, 0 for an unknown URL does nothing, and 0 for a known URL removes it.
     */
    private fun updateEvery(app: Context, url: String, every: Int) {
        val prefs = prefs(app)
        val json = runCatching { JSONObject(prefs.getString(KEY_INDEX, null) ?: "{}") }.getOrDefault(JSONObject())
        val current = json.optJSONObject(url) ?: if (every > 0) JSONObject().put("title", "") else return
        if (json.has(url) && current.optInt("every") == every) return
        if (every > 0) json.put(url, current.put("every", every)) else json.remove(url)
        prefs.edit().putString(KEY_INDEX, json.toString()).apply()
    }

    /**
     * Turns an interval in seconds into milliseconds, with a 5-minute floor.
     */
    private fun sched(every: Int) = (every * 1000L).coerceAtLeast(MIN_EVERY_MS)

    private fun nextAt(app: Context, url: String) = prefs(app).getLong(KEY_NEXT + hashKey(url), 0L)

    /**
     * Only moves the next time later. A 429 delay shorter than the one already stored leaves it
     * unchanged.
     */
    private fun pushNext(app: Context, url: String, afterMs: Long) {
        val next = System.currentTimeMillis() + afterMs
        if (next > nextAt(app, url)) prefs(app).edit().putLong(KEY_NEXT + hashKey(url), next).apply()
    }

    private fun lastAt(app: Context, url: String) = prefs(app).getLong(KEY_LAST + hashKey(url), 0L)

    /**
     * Stores the round's start time as "last". runDue measures the tier gap from this value.
     */
    private fun markStarted(app: Context, url: String) {
        prefs(app).edit().putLong(KEY_LAST + hashKey(url), System.currentTimeMillis()).apply()
    }

    private fun markGone(app: Context, url: String) {
        prefs(app).edit().putLong(KEY_GONE + hashKey(url), System.currentTimeMillis() + GONE_MS).apply()
    }
    /**
     * True while the 404 suppression time stored by markGone lies in the future.
     */
    private fun isGone(app: Context, url: String, now: Long) = prefs(app).getLong(KEY_GONE + hashKey(url), 0L) > now

    /**
     * Keyed by host, not by URL, so all subscriptions on one host share this throttle. URLs that
     * fail to parse share the key built from an empty host.
     */
    private fun earliestSendAt(app: Context, url: String) = prefs(app).getLong(KEY_SEND_AFTER + hashKey(hostOf(url)), 0L)

    private fun setEarliestSend(app: Context, url: String, at: Long) {
        prefs(app).edit().putLong(KEY_SEND_AFTER + hashKey(hostOf(url)), at).apply()
    }

    /**
     * One body file and one ETag file per scheduleKey and format, under the app's cache directory.
     */
    internal fun cacheFiles(app: Context, url: String, format: String): Pair<File, File> {
        val dir = File(app.cacheDir, "health")
        val name = hashKey(HealthCodec.scheduleKey(url)) + "-" + format
        return File(dir, "$name.body") to File(dir, "$name.etag")
    }
    @Synchronized
    internal fun ensureLogLoaded(app: Context) {
        // The log file loads only once, and callers wait until it has. Entries added before loading
        // stay ahead of persisted ones. Duplicates by time and subscription are dropped, and at
        // most 40 are kept.
        if (logLoaded.get()) return
        // A missing or corrupt file gives an empty list, and the log is still marked as loaded, so
        // the read is not tried again.
        val persisted = runCatching {
            val json = JSONArray(logFile(app).readText())
            (0 until json.length()).mapNotNull { index -> json.optJSONObject(index)?.let { LogEntry.fromJson(it) } }
        }.getOrDefault(emptyList())
        // Entries added before loading come first. distinctBy keeps the first entry for each time
        // and subscription, so in-memory copies win over persisted ones.
        _log.update { current -> (current + persisted).distinctBy { it.at to it.sub }.take(LOG_MAX) }
        logLoaded.set(true)
    }

    /**
     * Loads the log first, cleans the note with sanitize, puts the entry at the front of the list,
     * trims it to 40, echoes a summary to the core log and rewrites the whole file. Write errors
     * are swallowed by runCatching.
     */
    private fun addLog(app: Context, raw: LogEntry) {
        ensureLogLoaded(app)
        val entry = raw.copy(note = HealthCodec.sanitize(raw.note))
        val updated = _log.updateAndGet { (listOf(entry) + it).take(LOG_MAX) }
        CoreLogStore.append("Health: ${entry.status} ${entry.host} code=${entry.code} серверов=${entry.results.size} ${entry.note}")
        runCatching {
            val file = logFile(app)
            val temp = File(file.parentFile, "${file.name}.tmp")
            // The JSON is written to a temporary file, which is then renamed over the log file.
            temp.writeText(JSONArray().also { array -> updated.forEach { array.put(it.toJson()) } }.toString())
            temp.renameTo(file)
        }
    }

    private fun logFile(app: Context) = File(app.filesDir, "health-log.json")

    internal fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The user's check address from the VPN settings, or a fixed default when none is set.
     */
    private fun checkUrl(app: Context) =
        app.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CHECK_URL, null) ?: "https://cp.cloudflare.com/"

    /**
     * A non-blank DNS override in the settings wins. Otherwise the matching subscription's dns
     * string is used. Splitting on commas, semicolons and spaces, trimming and removing duplicates
     * turns "a, b;a" into [a, b].
     */
    private fun dnsFor(app: Context, url: String): List<String> {
        val raw = app.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DNS_OVERRIDE, null).orEmpty().ifBlank {
                SubscriptionRepository(app).subscriptions.firstOrNull { it.url == url }?.dns.orEmpty()
            }
        return raw.split(",", ";", " ").map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * An empty string when the package lookup fails or versionName is null.
     */
    private fun appVersion(app: Context) = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }.getOrNull().orEmpty()

    /**
     * An empty string for a URL that java.net.URL cannot parse.
     */
    private fun hostOf(url: String) = runCatching { URL(url).host }.getOrDefault("")

    /**
     * All per-subscription preference keys and cache file names use the first 16 characters of
     * linkHash.
     */
    private fun hashKey(value: String) = HealthCodec.linkHash(value).take(16)

    private fun isHttpUrl(url: String) =
        url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)

    private fun Int?.orZero() = this ?: 0

    /**
     * Reads until end of stream or until limit bytes, asking for no more than the remaining room
     * each time. With limit 64 the result is at most 64 bytes, even when the stream holds more.
     */
    internal fun InputStream.readBytesLimited(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16384)
        while (out.size() < limit) {
            val read = read(buffer, 0, minOf(16384, limit - out.size()))
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * every is in seconds; readIndex never returns an entry with every <= 0.
     */
    internal data class IndexEntry(val every: Int, val title: String)

    private class DeviceState(val charging: Boolean)

    /**
     * every is null when the interval header is missing or not an integer.
     */
    internal class Fetched(val text: String, val every: Int?)

    internal class Delivered(val code: Int, val retryAfterSec: Long?, val every: Int?)

    /**
     * Carries the HTTP status of a failed fetch so roundInner can single out 404.
     */
    internal class PanelStatus(val code: Int) : Exception("панель ответила $code")

    /**
     * One round's outcome as shown and persisted. at is in epoch milliseconds, traffic -1 means
     * unknown, and results holds one entry per probed server.
     */
    data class LogEntry(
        val at: Long,
        val sub: String,
        val host: String,
        val manual: Boolean,
        val status: String,
        val code: Int = 0,
        val note: String = "",
        val direct: Boolean = false,
        val vpn: Boolean = false,
        val netType: String = "",
        val mode: String = "",
        val limited: Boolean = false,
        val bytes: Int = 0,
        val traffic: Long = -1,
        val ip: String = "",
        val every: Int = 0,
        val results: List<HealthEntry> = emptyList(),
    ) {
        /**
         * Uses the same key names that fromJson reads, so entries survive a save and reload.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("at", at)
            put("sub", sub)
            put("host", host)
            put("manual", manual)
            put("status", status)
            put("code", code)
            put("note", note)
            put("direct", direct)
            put("vpn", vpn)
            put("netType", netType)
            put("mode", mode)
            put("limited", limited)
            put("bytes", bytes)
            put("traffic", traffic)
            put("ip", ip)
            put("every", every)
            put("results", JSONArray().also { array -> results.forEach { array.put(it.toJson()) } })
        }

        companion object {
            /**
             * Missing keys fall back to the org.json defaults, except traffic, which falls back to
             * -1. Result items that are not objects are skipped.
             */
            fun fromJson(json: JSONObject) = LogEntry(
                at = json.optLong("at"),
                sub = json.optString("sub"),
                host = json.optString("host"),
                manual = json.optBoolean("manual"),
                status = json.optString("status"),
                code = json.optInt("code"),
                note = json.optString("note"),
                direct = json.optBoolean("direct"),
                vpn = json.optBoolean("vpn"),
                netType = json.optString("netType"),
                mode = json.optString("mode"),
                limited = json.optBoolean("limited"),
                bytes = json.optInt("bytes"),
                traffic = json.optLong("traffic", -1),
                ip = json.optString("ip"),
                every = json.optInt("every"),
                results = json.optJSONArray("results")?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        array.optJSONObject(index)?.let { HealthEntry.fromJson(it) }
                    }
                }.orEmpty(),
            )
        }
    }

    private const val KEY_CHECK_URL = "check_url"

    private const val KEY_DNS_OVERRIDE = "dns_override"

    /**
     * Holds the JSON index of URL to {every, title}, written by sync and updateEvery.
     */
    private const val KEY_INDEX = "index"
    /**
     * Each prefix is followed by hashKey of a scheduleKey, except sendAfter, which is followed by
     * hashKey of a host.
     */
    private const val KEY_NEXT = "next:"
    private const val KEY_LAST = "last:"
    private const val KEY_GONE = "gone:"

    private const val KEY_SEND_AFTER = "sendAfter:"
    /**
     * Followed by the app version, so a new app version reads the core version again.
     */
    private const val KEY_CORE = "core:"
    private val CORE_VERSION = Regex("""Xray\s+(\d+\.\d+\.\d+)""")

    /**
     * A loose check: 2 to 45 characters, all hex digits, colons or dots. It admits IPv4 and IPv6
     * text and rejects anything with other characters, such as an HTML page.
     */
    internal val IP_LITERAL = Regex("""^[0-9A-Fa-f:.]{2,45}$""")
    internal val IP_SERVICES = listOf(
        "https://api.ipify.org",
        "https://ipv4.icanhazip.com",
        "https://checkip.amazonaws.com",
        "https://ifconfig.me/ip",
    )
}
