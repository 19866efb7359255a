/*
 * Probes servers and connectivity through a local SOCKS port, either on an already running tunnel
 * or on a temporary Xray process started per probe. For per-server probes, a slot index is mapped
 * to a port guarded by a process-wide mutex. A config generated for that port is written to the
 * cache directory and the process is started on it. HTTP checks then run through the proxy, and
 * the process is stopped afterwards. Speed tests run several parallel streams that add into one
 * shared byte counter. A ConnectionRegistry lets the measuring coroutine disconnect their blocking
 * HTTP connections when it finishes or is cancelled. The preferredDownload index, shared by all
 * calls on an instance, records which verification source last worked.
 */
package cloud.raldaza.app.vpn

import android.content.Context
import android.os.SystemClock
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.vpn.net.SystemDnsMix
import cloud.raldaza.app.vpn.state.TunnelSpec
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Тестирование конфигурации через локальный Xray.
 *
 * Что умеет:
 * - Локально проверить, что Xray вообще стартует с конфигом.
 * - Проверить интернет через SOCKS-порт Xray.
 * - Проверить выход через ipify через SOCKS-порт Xray.
 * - Пропинговать сервер перед подключением.
 */
class XrayProbe(internal val context: Context) {
    /**
     * The DNS list is passed as a lambda, so SystemDnsMix.servers(context) is read when the
     * generator invokes it, not when this probe is constructed.
     */
    private val configGenerator = XrayConfigGenerator(dnsProvider = { SystemDnsMix.servers(context) })
    /**
     * Index into VERIFY_DOWNLOAD_URLS where downloadFromAny starts its rotation. It starts at 0
     * and is atomic because concurrent calls on one instance read and update it.
     */
    private val preferredDownload = AtomicInteger(0)

    /**
     * Returns the elapsed milliseconds of one GET that must answer 200–204 through the SOCKS port;
     * any other status or a network error is thrown. The blocking HttpURLConnection work runs on
     * the given dispatcher.
     */
    suspend fun checkInternetViaSocks(
        checkUrl: String = DEFAULT_CHECK_URL,
        socksPort: Int = TunnelSpec.DEFAULT_SOCKS_PORT,
        timeoutMs: Int = PROBE_TIMEOUT_MS,
        dispatcher: CoroutineDispatcher = RaldazaDispatchers.probes
    ): Long =
        withContext(dispatcher) {
            http204ViaSocks(checkUrl, socksPort, timeoutMs)
        }

    /**
     * Проверка, что данные реально идут через туннель: качаем VERIFY_MIN_BYTES
     * (для xDNS — 1 КБ) и проверяем, что пришло столько, сколько попросили.
     */
    suspend fun verifyTunnelThroughput(
        socksPort: Int,
        xdns: Boolean = false,
        dispatcher: CoroutineDispatcher = RaldazaDispatchers.probes
    ): Long =
        coroutineScope {
            // A fresh registry per call, so abortAll below closes only the connections of this
            // download.
            val connections = ConnectionRegistry()
            // The blocking download runs on another thread, so this coroutine stays cancellable in
            // await; on cancellation the finally block disconnects the tracked connection, which
            // makes the blocked read fail and the async finish.
            val download = async(dispatcher) { downloadFromAny(socksPort, xdns, connections) }
            try {
                download.await()
            } finally {
                // Блокирующее чтение прерывается только закрытием соединений.
                connections.abortAll()
            }
        }

    /**
     * The result includes body reading time, not just time to headers; a non-2xx status throws
     * IllegalStateException from httpGetViaSocks.
     */
    suspend fun checkIpifyViaSocks(
        socksPort: Int,
        timeoutMs: Int = 10_000
    ): Long =
        withContext(RaldazaDispatchers.probes) {
            httpGetViaSocks("https://api.ipify.org/", socksPort, timeoutMs).elapsedMs
        }

    suspend fun fetchExitCountry(
        socksPort: Int,
        timeoutMs: Int = PROBE_TIMEOUT_MS
    ): String? =
        withContext(RaldazaDispatchers.probes) {
            // Any failure (network error, non-2xx status, unparsable JSON) is logged and turned
            // into null instead of propagating.
            runCatching {
                val result = httpGetViaSocks(EXIT_IP_LOOKUP_URL, socksPort, timeoutMs)
                val root = JSONObject(result.body)
                // A missing "success" field counts as failure. A blank country_code gives null;
                // otherwise it is upper-cased with Locale.ROOT, so "de" becomes "DE" whatever the
                // device locale is.
                if (root.optBoolean("success", false)) {
                    root.optString("country_code").ifBlank { null }?.uppercase(Locale.ROOT)
                } else {
                    null
                }
            }.onFailure { error ->
                CoreLogStore.append(
                    "Probe: exit-country lookup failed: ${error.message ?: error::class.java.simpleName}"
                )
            }.getOrNull()
        }

    suspend fun checkDnsTcpViaSocks(
        dnsServers: List<String> = emptyList(),
        socksPort: Int = TunnelSpec.DEFAULT_SOCKS_PORT,
        timeoutMs: Int = 5_000
    ): Long =
        withContext(RaldazaDispatchers.probes) {
            // When the given list yields no usable host after normalization, two public resolvers
            // on port 53 are used instead, so the target list is never empty.
            val targets = dnsServers.normalizedDnsTargets().ifEmpty {
                listOf(
                    DnsTarget("1.1.1.1", 53),
                    DnsTarget("8.8.8.8", 53)
                )
            }
            CoreLogStore.append("Probe: DNS TCP check via SOCKS 127.0.0.1:$socksPort targets=${targets.joinToString { "${it.host}:${it.port}" }}")
            var lastError: Throwable? = null
            // Targets are tried in order and the first successful SOCKS connect returns its time;
            // return@withContext leaves both the forEach lambda and the whole block. Each failure
            // is logged and kept for the final exception.
            targets.forEach { target ->
                try {
                    val elapsedMs = tcpConnectViaSocks(target.host, target.port, socksPort, timeoutMs)
                    CoreLogStore.append("Probe: DNS TCP ${target.host}:${target.port} OK in ${elapsedMs}ms")
                    return@withContext elapsedMs
                } catch (t: Throwable) {
                    CoreLogStore.append("Probe: DNS TCP ${target.host}:${target.port} failed: ${t.message ?: t::class.java.simpleName}")
                    lastError = t
                }
            }
            // The error detail uses the last error's message, then its class name, then "unknown".
            val detail = lastError?.message ?: lastError?.let { it::class.java.simpleName } ?: "unknown"
            throw IllegalStateException("DNS TCP probe failed: $detail", lastError)
        }

    /**
     * Пинг одного сервера с явным индексом SOCKS-слота.
     */
    suspend fun pingServerAtIndex(
        server: ServerConfig,
        dnsServers: List<String> = emptyList(),
        index: Int,
        checkUrl: String = DEFAULT_CHECK_URL,
        resolveExit: Boolean = false,
        sampleCount: Int = PING_SAMPLE_COUNT
    ): ServerPingResult =
        // The ping blocks its thread for seconds, so it runs on the probe pool, not the caller's.
        withContext(RaldazaDispatchers.probes) {
            // The slot mutex is held for the whole ping, and a new XrayProcess is created for each
            // call.
            withProbePortReservation(index) { socksPort ->
                val process = XrayProcess(context, ownerTag = "probe-$index")
                try {
                    pingServer(process, server, dnsServers, socksPort, checkUrl, resolveExit, sampleCount)
                } catch (t: Throwable) {
                    ServerPingResult(
                        server = server,
                        latencyMs = null,
                        jitterMs = null,
                        error = t.message ?: t::class.java.simpleName,
                        exitCountryCode = null,
                        exitLocation = null,
                        failure = t
                    )
                } finally {
                    // The process is stopped before the slot mutex is released, so the next probe
                    // on the same index finds the port free.
                    process.stop()
                }
            }
        }

    /**
     * Health-проба одного сервера через временный Xray на слоте [index]: ok/ms при ответе,
     * иначе код причины в err. fmt и link заполняет вызывающий.
     */
    suspend fun probe(
        server: ServerConfig,
        tags: List<String>,
        dns: List<String>,
        checkUrl: String,
        index: Int,
        sampleCount: Int
    ): cloud.raldaza.app.vpn.health.HealthEntry = with(cloud.raldaza.app.vpn.health.HealthCodec) {
        // The entry starts as not ok with an empty fmt; only ok/ms or err is filled in below.
        val base = cloud.raldaza.app.vpn.health.HealthEntry(
            fmt = "",
            name = cutName(server.name),
            proto = proto(server),
            endpoints = endpoints(server),
            tags = tags,
            ok = false,
        )
        // resolveExit stays at its default false here, so health probes never run the exit-country
        // lookup.
        val r = pingServerAtIndex(server, dns, index, checkUrl, sampleCount = sampleCount)
        val rtt = r.latencyMs
        // A latency is clamped to 0..MAX_MS from HealthCodec; without one, failCause maps the
        // failure throwable to the reason code.
        if (rtt != null) base.copy(ok = true, ms = rtt.coerceIn(0L, MAX_MS)) else base.copy(err = failCause(r.failure))
    }

    /**
     * Проверка сервера выкачкой данных через полный туннель; пинг — время до
     * ответа на эту выкачку.
     */
    suspend fun verifyServerAtIndex(
        server: ServerConfig,
        dnsServers: List<String> = emptyList(),
        index: Int
    ): ServerPingResult =
        coroutineScope {
            // Unlike pingServerAtIndex, this does not switch dispatcher, so the blocking I/O in
            // verifyServer runs on the caller's dispatcher.
            withProbePortReservation(index) { socksPort ->
                val process = XrayProcess(context, ownerTag = "probe-verify-$index")
                try {
                    verifyServer(process, server, dnsServers, socksPort)
                } catch (t: Throwable) {
                    ServerPingResult(
                        server = server,
                        latencyMs = null,
                        jitterMs = null,
                        error = t.message ?: t::class.java.simpleName,
                        exitCountryCode = null,
                        exitLocation = null,
                        failure = t
                    )
                } finally {
                    process.stop()
                }
            }
        }

    /**
     * Слот [index] → локальный SOCKS-порт `12080 + index`. Слот занят одним пробником за раз:
     * повторный пинг с тем же индексом ждёт, пока предыдущий освободит порт.
     */
    private suspend fun <T> withProbePortReservation(index: Int, block: suspend (socksPort: Int) -> T): T {
        // Example: index 3 maps to SOCKS port 12083.
        val socksPort = PROBE_PORT_BASE + index
        // Kotlin's getOrPut on a ConcurrentMap stores only one Mutex per port even when first
        // calls race, so all callers lock the same one. Entries are never removed, so the map
        // keeps one mutex per distinct port used.
        return probePorts.getOrPut(socksPort) { Mutex() }.withLock { block(socksPort) }
    }

    /**
     * Same start sequence as pingServer, but latency comes from a real download. Every failure,
     * including start failures, is returned as a ServerPingResult with null latency rather than
     * thrown.
     */
    internal fun verifyServer(
        process: XrayProcess,
        server: ServerConfig,
        dnsServers: List<String>,
        socksPort: Int
    ): ServerPingResult {
        try {
            val configJson = configGenerator.generate(
                server = server,
                dnsServers = dnsServers,
                socksPort = socksPort
            )
            // The file name depends on the port, so probes on different slots do not overwrite
            // each other's config; probes on the same slot are serialized by the slot mutex.
            val configFile = File(context.cacheDir, "xray-probe-$socksPort.json")
            configFile.writeText(configJson)
            try {
                process.start(configFile.absolutePath)
            } catch (t: Throwable) {
                throw ProbeStartException(t.message ?: "Xray не запустился", t)
            }
            // If awaitReady returns false within 5000 ms, the process's failureReason is put into
            // the message.
            if (!process.awaitReady(5_000L, socksPort)) {
                throw ProbeStartException("Xray не поднял SOCKS-порт ${process.failureReason()}")
            }
            // Latency is the time to the download's response headers; for balancer servers
            // firstProbe keeps retrying for up to 15 s.
            val pingMs = firstProbe(server, socksPort) {
                downloadFromAny(socksPort, server.usesXdns)
            }
            // The exit lookup is optional: any failure only leaves the country and location null.
            val exitInfo = runCatching { fetchExitInfo(socksPort) }.getOrNull()
            return ServerPingResult(
                server = server,
                latencyMs = pingMs,
                exitCountryCode = exitInfo?.countryCode,
                exitLocation = exitInfo?.location
            )
        } catch (t: Throwable) {
            return ServerPingResult(
                server = server,
                latencyMs = null,
                error = t.message ?: t::class.java.simpleName,
                failure = t
            )
        }
    }

    // Качаем minBytes с первого источника, который успеет в общий дедлайн;
    // удачный источник запоминается и в следующий раз пробуется первым.
    internal fun downloadFromAny(
        socksPort: Int,
        xdns: Boolean,
        connections: ConnectionRegistry? = null
    ): Long {
        // xDNS servers get 25 s to deliver 1024 bytes; other servers get 6 s for 100,000 bytes.
        val timeoutMs = if (xdns) XDNS_PROBE_TIMEOUT_MS else VERIFY_TIMEOUT_MS
        val minBytes = if (xdns) 1_024 else VERIFY_MIN_BYTES
        // One deadline covers all sources, and each attempt gets only what is left. Example: if
        // the first source fails after 4 s of the 6 s budget, the next one gets about 2 s.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        val order = VERIFY_DOWNLOAD_URLS.indices
        var lastError: Throwable? = null
        val preferred = preferredDownload.get()
        for (i in order) {
            // Rotation starts at the preferred index and wraps around. Example: preferred 1 with
            // three sources tries 1, 2, 0.
            val idx = (preferred + i) % VERIFY_DOWNLOAD_URLS.size
            val template = VERIFY_DOWNLOAD_URLS[idx]
            // Interruption is checked between sources so an interrupted thread does not start
            // another download.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException()
            }
            val leftMs = (deadline - SystemClock.elapsedRealtime()).toInt()
            // Once the budget is used up, the remaining sources are skipped.
            if (leftMs <= 0) break
            try {
                val bytes = downloadAtLeastViaSocks(
                    template.replace("{bytes}", minBytes.toString()),
                    minBytes,
                    socksPort,
                    leftMs,
                    connections
                )
                // The source that succeeded becomes the first one tried on the next call.
                preferredDownload.set(idx)
                return bytes
            } catch (t: Throwable) {
                lastError = t
            }
        }
        // If every source failed, the start point moves one step ahead (2 becomes 0 with three
        // sources). compareAndSet leaves it alone if another call already changed it.
        preferredDownload.compareAndSet(preferred, (preferred + 1) % VERIFY_DOWNLOAD_URLS.size)
        // "нет времени" appears only when the deadline had already passed before any attempt, so
        // lastError is still null.
        val detail = lastError?.let { it.message ?: it::class.java.simpleName } ?: "нет времени"
        throw IllegalStateException("докачка не прошла: $detail", lastError)
    }

    /**
     * Пинг сервера через локальный Xray: первый запрос с ожиданием балансировщика,
     * затем дополнительные замеры; jitter — средняя разница соседних замеров.
     * Для xDNS делается один замер без jitter.
     */
    internal fun pingServer(
        process: XrayProcess,
        server: ServerConfig,
        dnsServers: List<String>,
        socksPort: Int,
        checkUrl: String,
        resolveExit: Boolean,
        sampleCount: Int = PING_SAMPLE_COUNT
    ): ServerPingResult {
        try {
            val configJson = configGenerator.generate(
                server = server,
                dnsServers = dnsServers,
                socksPort = socksPort
            )
            val configFile = File(context.cacheDir, "xray-probe-$socksPort.json")
            configFile.writeText(configJson)
            try {
                process.start(configFile.absolutePath)
            } catch (t: Throwable) {
                throw ProbeStartException(t.message ?: "Xray не запустился", t)
            }
            if (!process.awaitReady(5_000L, socksPort)) {
                throw ProbeStartException("Xray не поднял SOCKS-порт ${process.failureReason()}")
            }
            val usesXdns = server.usesXdns
            val probeTimeoutMs = if (usesXdns) XDNS_PROBE_TIMEOUT_MS else PROBE_TIMEOUT_MS
            // xDNS servers get one sample with the 25 s timeout; other servers take sampleCount
            // samples with 8 s each.
            val current = if (usesXdns) 1 else sampleCount
            // If this first request fails, the exception reaches the outer catch and the whole
            // result becomes a failure.
            var first = firstProbe(server, socksPort) {
                http204ViaSocks(checkUrl, socksPort, probeTimeoutMs)
            }
            // Later samples that fail are stored as null, so the list length is always max(1,
            // current). A non-positive count adds nothing after the first sample.
            val pingSamples = buildList<Long?> {
                add(first)
                repeat(current - 1) {
                    add(runCatching { http204ViaSocks(checkUrl, socksPort, probeTimeoutMs) }.getOrNull())
                }
            }
            // The first sample is non-null, so bestSample always finds a value here, and the
            // reported latency is its filtered minimum rather than the first request alone.
            val stable = bestSample(pingSamples)
            if (stable != null) first = stable
            // The first sample is left out of jitter, and at least two successful later samples
            // are needed. Example: [300, 120, 140, 110] gives differences 20 and 30 from the last
            // three, so jitter is 25.
            val jitter = if (usesXdns) null
            else pingSamples.drop(1).filterNotNull()
                .takeIf { it.size >= 2 }?.zipWithNext { a, b -> abs(b - a) }?.average()?.toLong()
            // The exit lookup runs only on request, and a failure leaves the exit fields null
            // without failing the ping.
            val exitInfo = if (resolveExit) runCatching { fetchExitInfo(socksPort) }.getOrNull() else null
            return ServerPingResult(
                server = server,
                latencyMs = first,
                jitterMs = jitter,
                exitCountryCode = exitInfo?.countryCode,
                exitLocation = exitInfo?.location
            )
        } catch (t: Throwable) {
            return ServerPingResult(
                server = server,
                latencyMs = null,
                error = t.message ?: t::class.java.simpleName,
                failure = t
            )
        }
    }

    // Первый запрос; у серверов с балансировщиком повторяем до 15 с,
    // пока балансировщик не выберет рабочий узел.
    private fun firstProbe(server: ServerConfig, socksPort: Int, request: () -> Long): Long {
        // A first success returns at once, with no retries and no logging.
        val first = runCatching { request() }
        first.getOrNull()?.let { return it }
        var lastError = first.exceptionOrNull()
        // Without a balancer, one failed request is final.
        if (!server.hasBalancer) {
            throw IllegalStateException("Сервер не ответил на первый пинг", lastError)
        }
        val startedAt = System.currentTimeMillis()
        // Wall-clock deadline of 15 s with a 750 ms pause before each retry, so there are at most
        // about 20 retries. Request time reduces that further.
        val deadline = BALANCER_WARMUP_MS + startedAt
        CoreLogStore.append("Probe: балансировщик ещё не выбрал узел (SOCKS:$socksPort), ждём до 15с")
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(BALANCER_WARMUP_RETRY_MS)
            val retry = runCatching { request() }
            val value = retry.getOrNull()
            if (value != null) {
                CoreLogStore.append(
                    "Probe: балансировщик выбрал узел за ${System.currentTimeMillis() - startedAt}мс (SOCKS:$socksPort)"
                )
                return value
            }
            // The latest failure is kept so the final exception carries the most recent cause.
            retry.exceptionOrNull()?.let { lastError = it }
        }
        throw IllegalStateException("Балансировщик не выбрал рабочий узел за 15с", lastError)
    }

    /**
     * Never throws: network errors, bad JSON and success=false all give null.
     */
    private fun fetchExitInfo(
        socksPort: Int,
        timeoutMs: Int = 6_000
    ): ExitInfo? {
        return try {
            val result = httpGetViaSocks(EXIT_IP_LOOKUP_URL, socksPort, timeoutMs)
            val root = JSONObject(result.body)
            if (!root.optBoolean("success", false)) return null
            // Joins the non-blank parts of country and city. Example: country "Germany" with a
            // blank city gives "Germany"; two blank parts give null.
            val location = listOf(root.optString("country"), root.optString("city"))
                .filter { component -> component.isNotBlank() }
                .joinToString(", ")
            ExitInfo(
                countryCode = root.optString("country_code").ifBlank { null }?.uppercase(Locale.ROOT),
                location = location.ifBlank { null }
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Минимальный замер; если самый долгий больше минимального вдвое,
     * крайние значения отбрасываются и берётся минимум из оставшихся.
     */
    private fun bestSample(samples: List<Long?>): Long? {
        // Example: samples 100, 250, 120, 130 sort to 100, 120, 130, 250. Since 250 exceeds 2×100,
        // both ends are dropped, giving 120. With only two values like 100 and 300, nothing
        // remains after dropping, so 100 is used.
        val series = samples.filterNotNull().sorted()
        if (series.isEmpty()) return null
        val lowest = series.first()
        // Spread within a factor of two is treated as stable, so the plain minimum is returned.
        if (series.last() <= 2 * lowest) return lowest
        return series.drop(1).dropLast(1).minOrNull() ?: lowest
    }

    suspend fun measureDownloadBytesPerSec(
        socksPort: Int,
        onSample: (Double, Float) -> Unit
    ): Double =
        withContext(RaldazaDispatchers.probes) {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            // If no source answers with 2xx, 0.0 is returned without starting any stream.
            val url = pickWorkingDownloadUrl(proxy) ?: return@withContext 0.0
            val connections = ConnectionRegistry()
            // Each of the four streams downloads the chosen URL again and again, adding every
            // chunk to the shared counter.
            measureThroughput(SPEEDTEST_STREAMS, onSample, connections) { addBytes ->
                downloadOnce(url, proxy, addBytes, connections)
            }
        }

    suspend fun measureUploadBytesPerSec(
        socksPort: Int,
        onSample: (Double, Float) -> Unit
    ): Double =
        withContext(RaldazaDispatchers.probes) {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            val connections = ConnectionRegistry()
            // Upload needs no source check: each stream keeps posting data to the fixed upload
            // URL.
            measureThroughput(SPEEDTEST_STREAMS, onSample, connections) { addBytes ->
                uploadOnce(proxy, addBytes, connections)
            }
        }

    // Параллельные потоки гонят данные, после разогрева скорость считается
    // по приросту байтов и отдаётся в onSample вместе с долей пройденного времени.
    private suspend fun measureThroughput(
        streams: Int,
        onSample: (Double, Float) -> Unit,
        connections: ConnectionRegistry,
        streamWork: suspend ((Long) -> Unit) -> Unit
    ): Double =
        coroutineScope {
            // A single counter for all streams, so the measured rate is the combined throughput.
            val transferred = AtomicLong(0L)
            val workers = List(streams) {
                launch {
                    // Each worker restarts streamWork after it ends, and pauses 200 ms after a
                    // failure. CancellationException is rethrown so cancellation stops the loop
                    // instead of being retried.
                    while (isActive) {
                        try {
                            streamWork { bytes -> transferred.addAndGet(bytes) }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Throwable) {
                            delay(SPEEDTEST_SAMPLE_INTERVAL_MS)
                        }
                    }
                }
            }
            try {
                // Bytes moved during the 2 s warm-up are excluded, because the baseline is taken
                // only after it.
                delay(SPEEDTEST_WARMUP_MS)
                val startBytes = transferred.get()
                val startNanos = System.nanoTime()
                val durationNanos = SPEEDTEST_DURATION_MS * 1_000_000L
                var bytesPerSec = 0.0
                while (true) {
                    delay(SPEEDTEST_SAMPLE_INTERVAL_MS)
                    val elapsedNanos = System.nanoTime() - startNanos
                    // Rates are reported only once 0.5 s has passed, to avoid noisy values from a
                    // tiny window. Example: 4,000,000 bytes over 2 s gives 2,000,000 B/s with
                    // progress 0.25 of the 8 s run; progress is capped at 1.
                    if (elapsedNanos >= LIVE_MIN_WINDOW_NANOS) {
                        bytesPerSec = (transferred.get() - startBytes) * 1_000_000_000.0 / elapsedNanos
                        onSample(bytesPerSec, (elapsedNanos.toFloat() / durationNanos).coerceAtMost(1f))
                    }
                    // The loop ends after at least 8 s of measuring, and the last computed rate is
                    // returned.
                    if (elapsedNanos >= durationNanos) break
                }
                bytesPerSec
            } finally {
                // abortAll marks the registry closed and disconnects live connections, which
                // unblocks reads and writes that cancellation alone cannot interrupt. Later track
                // calls then throw, so workers cannot open new streams before they are cancelled.
                connections.abortAll()
                workers.forEach { it.cancel() }
            }
        }

    /**
     * Sources are tried in order and the first one answering 2xx is returned. Only the status line
     * is fetched before disconnecting; ensureActive lets cancellation stop the search between
     * sources.
     */
    internal suspend fun pickWorkingDownloadUrl(proxy: Proxy): String? {
        for (url in SPEEDTEST_DOWNLOAD_URLS) {
            coroutineContext.ensureActive()
            val connection = URL(url).openConnection(proxy) as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", SPEEDTEST_USER_AGENT)
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("Accept-Encoding", "identity")
            try {
                val code = connection.responseCode
                if (code in 200..299) {
                    return url
                }
                CoreLogStore.append("Speed test: источник $url дал HTTP ${connection.responseCode}")
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                CoreLogStore.append("Speed test: источник $url недоступен: ${t.message ?: t::class.java.simpleName}")
            } finally {
                connection.disconnect()
            }
        }
        return null
    }

    internal suspend fun downloadOnce(
        url: String,
        proxy: Proxy,
        addBytes: (Long) -> Unit,
        connections: ConnectionRegistry
    ) {
        val request = URL(url).openConnection(proxy) as HttpURLConnection
        request.connectTimeout = 10_000
        request.readTimeout = 10_000
        request.requestMethod = "GET"
        request.useCaches = false
        request.setRequestProperty("User-Agent", SPEEDTEST_USER_AGENT)
        request.setRequestProperty("Accept", "*/*")
        request.setRequestProperty("Accept-Encoding", "identity")
        // track throws CancellationException once the registry is closed, so no download starts
        // after the test has ended.
        val connection = connections.track(request)
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { stream ->
                val buffer = ByteArray(65_536)
                while (true) {
                    // Cancellation is checked between chunks, but a read that is already blocked
                    // returns only when abortAll disconnects the connection or the 10 s read
                    // timeout passes.
                    coroutineContext.ensureActive()
                    val read = stream.read(buffer)
                    if (read == -1) break
                    // Bytes are counted as they arrive, so the sampler sees progress during a long
                    // download, not only at its end.
                    addBytes(read.toLong())
                }
            }
        } finally {
            connections.untrack(connection)
            connection.disconnect()
        }
    }

    // Пишет данные, пока корутину не отменят или соединение не закроют.
    internal suspend fun uploadOnce(
        proxy: Proxy,
        addBytes: (Long) -> Unit,
        connections: ConnectionRegistry
    ) {
        val request = URL(SPEEDTEST_UPLOAD_URL).openConnection(proxy) as HttpURLConnection
        request.connectTimeout = 10_000
        request.readTimeout = 10_000
        request.requestMethod = "POST"
        request.doOutput = true
        request.useCaches = false
        // Chunked streaming sends the body as it is written; without a fixed-length or chunked
        // mode, HttpURLConnection would buffer the entire endless body in memory.
        request.setChunkedStreamingMode(65_536)
        request.setRequestProperty("Content-Type", "application/octet-stream")
        request.setRequestProperty("User-Agent", SPEEDTEST_USER_AGENT)
        request.setRequestProperty("Accept", "*/*")
        val connection = connections.track(request)
        try {
            val buffer = ByteArray(65_536)
            // The loop has no exit of its own: it ends only through cancellation or a write
            // failing after abortAll disconnects. The response is never read.
            connection.outputStream.use { stream ->
                while (true) {
                    coroutineContext.ensureActive()
                    stream.write(buffer)
                    // Counts bytes handed to the output stream, not bytes the server has
                    // acknowledged.
                    addBytes(65_536L)
                }
            }
        } finally {
            connections.untrack(connection)
            connection.disconnect()
        }
    }

    /**
     * Uses no proxy, so it tests the device's direct path. Redirects are not followed, so a 3xx
     * counts as reachable. any() stops at the first URL that succeeds, and the URLs are tried one
     * after another, each with its own connect and read timeouts.
     */
    suspend fun probeDirectInternet(timeoutMs: Int = 4_000): Boolean =
        withContext(RaldazaDispatchers.probes) {
            DIRECT_PROBE_URLS.any { url ->
                runCatching {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = timeoutMs
                        connection.readTimeout = timeoutMs
                        connection.requestMethod = "GET"
                        connection.instanceFollowRedirects = false
                        connection.useCaches = false
                        connection.responseCode in 200..399
                    } finally {
                        connection.disconnect()
                    }
                }.getOrDefault(false)
            }
        }

    /**
     * Polls every 100 ms; each attempt itself may take up to 250 ms. After timeoutMs it throws
     * IllegalStateException through error().
     */
    internal fun waitForPort(port: Int, timeoutMs: Int) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (canConnect(port)) return
            Thread.sleep(100L)
        }
        error("SOCKS порт $port не готов")
    }

    /**
     * Success means a TCP connection to the loopback port was accepted; the socket is closed right
     * away.
     */
    private fun canConnect(port: Int): Boolean =
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 250)
            }
        }.isSuccess

    fun isLocalPortOpen(port: Int): Boolean = canConnect(port)

    @Throws(IOException::class)
    private fun tcpConnectViaSocks(host: String, port: Int, socksPort: Int, timeoutMs: Int): Long {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        val startedAt = System.currentTimeMillis()
        Socket(proxy).use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs)
        }
        return System.currentTimeMillis() - startedAt
    }

    /**
     * The elapsed time includes connection setup and TLS. Redirects are not followed, so a 3xx
     * fails the check with IllegalStateException.
     */
    internal fun http204ViaSocks(checkUrl: String, socksPort: Int, timeoutMs: Int): Long {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        val startedAt = System.currentTimeMillis()
        val connection = URL(checkUrl).openConnection(proxy) as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        try {
            val code = connection.responseCode
            check(code in 200..204) { "Проверка интернета вернула HTTP $code" }
        } finally {
            connection.disconnect()
        }
        return System.currentTimeMillis() - startedAt
    }

    // Возвращает время до ответа сервера; бросает, если за timeoutMs не пришло minBytes.
    @Throws(IOException::class)
    private fun downloadAtLeastViaSocks(
        url: String,
        minBytes: Int,
        socksPort: Int,
        timeoutMs: Int,
        registry: ConnectionRegistry?
    ): Long {
        // Returns the time to the response headers, not the total download time; the download
        // itself only has to finish before the deadline.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        val startedAt = SystemClock.elapsedRealtime()
        val connection = URL(url).openConnection(proxy) as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.requestMethod = "GET"
        connection.useCaches = false
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", SPEEDTEST_USER_AGENT)
        try {
            // Tracking happens before the connection is opened, so abortAll can close it while it
            // is still connecting. On a closed registry this throws CancellationException.
            registry?.track(connection)
            connection.instanceFollowRedirects = false
            val code = connection.responseCode
            check(code in 200..299) { "HTTP ${connection.responseCode}" }
            val responseMs = SystemClock.elapsedRealtime() - startedAt
            // A text/html body fails even with a 2xx status; a response without a content type
            // passes.
            check(connection.contentType?.contains("text/html", ignoreCase = true) != true)
            var total = 0L
            connection.inputStream.use { stream ->
                val buffer = ByteArray(32_768)
                // Each read asks for no more than what is still missing, so the total stops
                // exactly at minBytes. Example: 100,000 bytes take reads of 32,768 three times,
                // then 1,696. The deadline is checked before each read, but a blocked read is
                // bounded only by the read timeout.
                while (total < minBytes) {
                    check(SystemClock.elapsedRealtime() <= deadline) {
                        "дросселирование: ${total}Б за ${timeoutMs}мс"
                    }
                    val read = stream.read(buffer, 0, minOf(32_768, minBytes - total.toInt()))
                    // An early end of stream leaves the total short, so the check below fails.
                    if (read == -1) break
                    total += read
                }
            }
            check(SystemClock.elapsedRealtime() <= deadline) { "Истекло время загрузки" }
            check(total >= minBytes) { "докачано лишь ${total}Б из ${minBytes}Б" }
            return responseMs
        } finally {
            registry?.untrack(connection)
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    internal fun httpGetViaSocks(url: String, socksPort: Int, timeoutMs: Int): HttpProbeResult {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        var body = ""
        val startedAt = System.currentTimeMillis()
        val connection = URL(url).openConnection(proxy) as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        val code = try {
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            check(responseCode in 200..299) { "HTTP $responseCode" }
            responseCode
        } finally {
            connection.disconnect()
        }
        return HttpProbeResult(code, body, System.currentTimeMillis() - startedAt)
    }

    // Адреса DNS могут идти списком через запятую, точку с запятой или пробел,
    // с префиксом tcp:// или udp:// и с портом; без порта берётся 53.
    private fun List<String>.normalizedDnsTargets(): List<DnsTarget> =
        asSequence()
            .flatMap { it.split(",", ";", " ").asSequence() }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapNotNull { value ->
                val address = value.removePrefix("tcp://").removePrefix("udp://")
                // Only "host:port" and "[v6]:port" carry a port; a bare IPv6 address has none.
                val hasPort = address.count { it == ':' } == 1 || address.contains("]:")
                val host = (if (hasPort) address.substringBeforeLast(":") else address).trim('[', ']')
                // A port that is not a number falls back to 53 instead of dropping the entry.
                val port = if (hasPort) address.substringAfterLast(":").toIntOrNull() ?: 53 else 53
                host.ifBlank { null }?.let { DnsTarget(it, port) }
            }
            .distinct()
            .toList()

    /**
     * Holds live connections so another thread can disconnect them to break blocking I/O. abortAll
     * closes the registry for good, and after that track rejects every new connection.
     */
    internal class ConnectionRegistry {
        // Read and written only while holding the connections set's monitor.
        private var closed = false
        private val connections: MutableSet<HttpURLConnection> =
            Collections.synchronizedSet(HashSet<HttpURLConnection>())

        fun track(connection: HttpURLConnection): HttpURLConnection =
            synchronized(connections) {
                if (closed) {
                    throw CancellationException("Проверка завершена")
                }
                connections.add(connection)
                connection
            }

        fun untrack(connection: HttpURLConnection) {
            connections.remove(connection)
        }

        fun abortAll() {
            val snapshot = synchronized(connections) {
                closed = true
                connections.toList()
            }
            // Disconnects run outside the lock, and their errors are ignored so one failure does
            // not skip the rest.
            snapshot.forEach { runCatching { it.disconnect() } }
        }
    }

    /**
     * Data-class equality lets distinct() drop repeated host and port pairs.
     */
    private data class DnsTarget(
        val host: String,
        val port: Int
    )

    internal data class HttpProbeResult(
        val code: Int,
        val body: String,
        val elapsedMs: Long
    )

    companion object {
        const val ABNORMAL_PING_MS = 2_000L
        private const val PROBE_PORT_BASE = 12_080
        /**
         * Lives in the companion, so all XrayProbe instances share the slot mutexes of a port.
         */
        private val probePorts = java.util.concurrent.ConcurrentHashMap<Int, Mutex>()
        private const val BALANCER_WARMUP_MS = 15_000L
        private const val BALANCER_WARMUP_RETRY_MS = 750L
        const val DEFAULT_CHECK_URL = "https://cp.cloudflare.com/"
        private const val EXIT_IP_LOOKUP_URL = "https://ipwho.is/"
        /**
         * Minimum measured window, 0.5 s, before measureThroughput reports a live rate.
         */
        private const val LIVE_MIN_WINDOW_NANOS = 500_000_000L
        private const val PING_SAMPLE_COUNT = 4
        private const val PROBE_TIMEOUT_MS = 8_000
        private const val SPEEDTEST_DURATION_MS = 8_000L
        private const val SPEEDTEST_SAMPLE_INTERVAL_MS = 200L
        private const val SPEEDTEST_STREAMS = 4
        const val SPEEDTEST_UPLOAD_URL = "https://speed.cloudflare.com/__up"
        private const val SPEEDTEST_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
        private const val SPEEDTEST_WARMUP_MS = 2_000L
        const val VERIFY_MIN_BYTES = 100_000
        const val VERIFY_TIMEOUT_MS = 6_000
        const val WEAK_SIGNAL_LEVEL = 1
        const val XDNS_PROBE_TIMEOUT_MS = 25_000

        internal val DIRECT_PROBE_URLS = listOf(
            "https://ya.ru/",
            "https://mail.ru/",
            "https://dzen.ru/"
        )

        /**
         * Sources for downloadFromAny, tried in rotation; only the first template contains the
         * {bytes} placeholder.
         */
        private val VERIFY_DOWNLOAD_URLS = listOf(
            "https://speed.cloudflare.com/__down?bytes={bytes}",
            "https://proof.ovh.net/files/100Mb.dat",
            "https://download.thinkbroadband.com/100MB.zip"
        )

        /**
         * Large files for the speed test, so a single download does not end quickly;
         * pickWorkingDownloadUrl picks the first one answering 2xx.
         */
        private val SPEEDTEST_DOWNLOAD_URLS = listOf(
            "https://proof.ovh.net/files/1Gb.dat",
            "https://download.thinkbroadband.com/1GB.zip",
            "https://scaleway.testdebit.info/1G.iso"
        )

        val UPLOAD_SUPPORTED: Boolean
            get() = SPEEDTEST_UPLOAD_URL.isNotBlank()
    }
}
