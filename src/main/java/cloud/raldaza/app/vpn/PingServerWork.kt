package cloud.raldaza.app.vpn

import cloud.raldaza.app.data.model.ServerConfig
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Пинг [server] по уже запущенному [process]. Блокирующий пинг идёт в [runInterruptible],
 * чтобы отмена корутины реально его прерывала. Процесс ВСЕГДА останавливается в finally.
 */
internal suspend fun XrayProbe.pingServerWork(
    process: XrayProcess,
    server: ServerConfig,
    dnsServers: List<String>,
    port: Int,
    checkUrl: String,
    resolveExit: Boolean,
    sampleCount: Int,
): ServerPingResult =
    coroutineScope {
        try {
            // On cancellation the blocking thread is interrupted instead of waiting for the ping
            // to return.
            runInterruptible {
                pingServer(process, server, dnsServers, port, checkUrl, resolveExit, sampleCount)
            }
        } finally {
            // This runs on success, exception and cancellation alike.
            process.stop()
        }
    }
