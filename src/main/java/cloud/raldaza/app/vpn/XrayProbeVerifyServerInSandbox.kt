package cloud.raldaza.app.vpn

import cloud.raldaza.app.data.model.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Runs the probe against a sandbox xray subprocess listening on a port derived from [index].
 * Whether the probe returns or throws (including on caller cancellation), the sandbox is torn
 * down before this function returns, so the port is free for reuse afterwards.
 */
internal suspend fun XrayProbe.verifyServerInSandbox(
    scope: CoroutineScope,
    index: Int,
    server: ServerConfig,
    dnsServers: List<String>,
): ServerPingResult {
    // Each index maps to its own port, e.g. index 3 listens on 12083, so probes with distinct
    // indexes never share a port.
    val port = index + 12080
    // Created outside the async block so the finally block can tear it down even if the probe
    // never starts.
    val sandbox = XrayProcess(context)
    val async = scope.async(RaldazaDispatchers.probes) {
        VerifyServerTask(sandbox, this@verifyServerInSandbox, server, dnsServers, port)()
    }
    return try {
        async.await()
    } finally {
        // Unconditional — the awaited value or exception must NOT leave the sandbox alive.
        // NonCancellable lets the teardown run even when the caller has already been cancelled.
        withContext(NonCancellable + RaldazaDispatchers.tunnel) {
            sandbox.stop()
        }
    }
}
