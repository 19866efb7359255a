/*
 * Drives a native tunnel engine through OlcrtcNativeBridge and reports its lifecycle as a state
 * flow and log lines. start and stop share one mutex, so they never overlap. start checks
 * preconditions, installs one-time registrations, configures and starts the bridge, then waits for
 * readiness on the IO dispatcher before publishing Active with the SOCKS endpoint. check runs a
 * separate probe outside the mutex and never touches state, and every outcome comes back as a
 * Result instead of a thrown exception.
 */
package cloud.raldaza.fallback.runtime

import android.net.VpnService

import cloud.raldaza.fallback.api.OlcrtcConfig
import cloud.raldaza.fallback.api.OlcrtcLink
import cloud.raldaza.fallback.api.OlcrtcTransport
import cloud.raldaza.fallback.api.SocksEndpoint
import cloud.raldaza.fallback.api.TunnelState
import cloud.raldaza.fallback.bridge.OlcrtcNativeBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Обёртка над JNI-bridge olcrtc (`OlcrtcNativeBridge` из AAR).
 *
 * setProtector(vpnService) для исходящих сокетов, лог-writer для проброса логов в [log].
 *
 * Если AAR отсутствует — start/check возвращают OlcrtcAarMissingException.
 */
class OlcrtcRuntime(
    private val vpnService: VpnService?,
    private val config: OlcrtcConfig,
    val log: RelayLog,
) {
    /**
     * Moves from Idle to Starting and then to Active or Failed on start; stop always sets Stopped,
     * even when the native stop call fails.
     */
    val state = MutableStateFlow<TunnelState>(TunnelState.Idle)

    private val mutex = Mutex()
    /**
     * Set before any registration runs, so a registration that fails is not retried on a later
     * start.
     */
    @Volatile private var registered = false

    suspend fun start(link: OlcrtcLink): Result<SocksEndpoint> = mutex.withLock {
        if (!OlcrtcNativeBridge.isAvailable()) {
            val ex = OlcrtcNativeBridge.OlcrtcAarMissingException()
            state.value = TunnelState.Failed(ex.message ?: "aar missing")
            return Result.failure(ex)
        }
        // Returns without changing state, so observers keep seeing the previous state; the same
        // holds for the busy-port case below.
        if (OlcrtcNativeBridge.isRunning()) {
            return Result.failure(IllegalStateException("olcrtc уже запущен"))
        }
        if (!PortGuard.isFree(config.socksPort)) {
            return Result.failure(IllegalStateException("Порт ${config.socksPort} занят"))
        }

        // Runs before Starting is published, so protector and log forwarding are in place before
        // the engine opens sockets.
        installRegistrations()
        state.value = TunnelState.Starting
        log.append("→ start: ${link.carrier.wire}/${link.transport.wire} room=${link.roomId} client=${link.clientId}")

        // Configuration and start share one runCatching, so a failure in any setter skips start
        // and is reported as Failed; VP8 options are sent only for the VP8CHANNEL transport.
        val startResult = runCatching {
            OlcrtcNativeBridge.setLink("direct")
            OlcrtcNativeBridge.setTransport(link.transport.wire)
            OlcrtcNativeBridge.setDNS(config.dnsServer)
            if (link.transport == OlcrtcTransport.VP8CHANNEL) {
                OlcrtcNativeBridge.setVP8Options(link.vp8Fps, link.vp8BatchSize)
            }
            OlcrtcNativeBridge.start(
                link.carrier.wire,
                link.roomId,
                link.clientId,
                link.keyHex,
                config.socksPort,
            )
        }
        startResult.exceptionOrNull()?.let { err ->
            state.value = TunnelState.Failed(err.message ?: "start failed")
            return Result.failure(err)
        }

        // The mutex is still held during this blocking wait, so a stop call made meanwhile waits
        // until readiness or the timeout ends.
        val ready = withContext(Dispatchers.IO) {
            runCatching { OlcrtcNativeBridge.waitReady(config.readyTimeoutMs) }
        }
        ready.exceptionOrNull()?.let { err ->
            runCatching { OlcrtcNativeBridge.stop() }
            val msg = err.message ?: "wait timeout"
            state.value = TunnelState.Failed(msg)
            log.append("✗ failed: $msg")
            return Result.failure(err)
        }

        val endpoint = SocksEndpoint(port = config.socksPort)
        state.value = TunnelState.Active(endpoint)
        log.append("✓ active: ${endpoint.host}:${endpoint.port}")
        return Result.success(endpoint)
    }

    suspend fun stop() = mutex.withLock {
        // Stop errors are discarded, so this always ends in Stopped and logs it.
        withContext(Dispatchers.IO) { runCatching { OlcrtcNativeBridge.stop() } }
        state.value = TunnelState.Stopped
        log.append("○ stopped")
    }

    /** Headless-проверка линка. Не переключает state. */
    suspend fun check(link: OlcrtcLink, timeoutMs: Long): Result<Long> {
        if (!OlcrtcNativeBridge.isAvailable()) {
            return Result.failure(OlcrtcNativeBridge.OlcrtcAarMissingException())
        }
        return withContext(Dispatchers.IO) {
            runCatching {
                OlcrtcNativeBridge.check(
                    link.carrier.wire,
                    link.transport.wire,
                    link.roomId,
                    link.clientId,
                    link.keyHex,
                    config.socksPort,
                    timeoutMs,
                    link.vp8Fps,
                    link.vp8BatchSize,
                )
            }
        }
    }

    private fun installRegistrations() {
        if (registered) return
        // Checked and set without atomics; it is only reached from start, inside the mutex.
        registered = true
        // Защищаем исходящие сокеты olcrtc от попадания в TUN.
        vpnService?.let { svc ->
            runCatching { OlcrtcNativeBridge.setProtector(svc) }
                .onFailure { log.append("⚠ setProtector failed: ${it.message}") }
        }
        runCatching {
            OlcrtcNativeBridge.setLogWriter { line -> log.append(line) }
        }.onFailure { log.append("⚠ setLogWriter failed: ${it.message}") }
        runCatching { OlcrtcNativeBridge.setProviders() }
            .onFailure { log.append("⚠ setProviders failed: ${it.message}") }
        // Unlike the calls above, a failure here is not logged.
        runCatching { OlcrtcNativeBridge.setDebug(false) }
    }
}
