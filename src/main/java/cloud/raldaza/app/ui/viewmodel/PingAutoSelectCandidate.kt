/*
 * Pings one auto-select server while holding a semaphore permit, and writes the latency or error
 * into the shared UI state. It returns a candidate only when a latency was measured.
 */
package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun VpnViewModel.pingAutoSelectCandidate(
    autoSem: Semaphore,
    indexedServer: IndexedServer,
    index: Int,
    checkUrl: String,
): AutoSelectCandidate? = autoSem.withPermit {
    val dns = resolveDns(indexedServer.subscription.dns)
    val result = probe.pingServerAtIndex(
        indexedServer.server,
        dns,
        index + 700,
        checkUrl,
    )
    // An error is stored only when no latency came back and the probe gave an error. Any other
    // result clears an earlier error for this key.
    _uiState.update { s ->
        val pingErrors =
            when {
                result.latencyMs == null && result.error != null -> {
                    s.serverPingErrors + (indexedServer.key to result.error)
                }

                else -> s.serverPingErrors - indexedServer.key
            }
        s.copy(
            pingResults = s.pingResults + (indexedServer.key to result.latencyMs),
            serverPingErrors = pingErrors,
            autoSelectDots =
                s.autoSelectDots?.map { d ->
                    if (d.key == indexedServer.key) {
                        d.copy(
                            latencyMs = result.latencyMs,
                            failed = result.latencyMs == null,
                        )
                    } else {
                        d
                    }
                },
        )
    }
    // A null latency gives null, so servers that fail drop out of the candidates.
    result.latencyMs?.let { AutoSelectCandidate(indexedServer, it, result.jitterMs) }
}
