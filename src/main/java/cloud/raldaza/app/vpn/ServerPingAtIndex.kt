/*
 * Runs one server's ping work on the probes dispatcher with its own XrayProcess, on a local port
 * derived from the index. It then stops that process on the tunnel dispatcher once the work
 * returns, throws or is cancelled.
 */
package cloud.raldaza.app.vpn

import cloud.raldaza.app.data.model.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/** Pings a single server end-to-end (start xray + probe + stop) and returns the result. */
internal class ServerPingAtIndex(
    private val index: Int,
    private val probe: XrayProbe,
    private val server: ServerConfig,
    private val dnsServers: List<String>,
    private val checkUrl: String,
    private val resolveExit: Boolean,
    private val sampleCount: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): ServerPingResult {
        // Index 0 gets port 12080 and index 3 gets 12083, so each distinct index gets its own
        // port.
        val port = index + 12080
        val process = XrayProcess(probe.context)

        val deferred = scope.async(RaldazaDispatchers.probes) {
            probe.pingServerWork(
                process = process,
                server = server,
                dnsServers = dnsServers,
                port = port,
                checkUrl = checkUrl,
                resolveExit = resolveExit,
                sampleCount = sampleCount,
            )
        }

        return try {
            deferred.await()
        } finally {
            // NonCancellable lets stop still run when the awaiting coroutine has been cancelled.
            withContext(NonCancellable + RaldazaDispatchers.tunnel) {
                process.stop()
            }
        }
    }
}
