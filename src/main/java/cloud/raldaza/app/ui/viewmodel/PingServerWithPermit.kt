package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Per-server ping coroutine run while holding a permit of [sem].
 *
 * Resolves the subscription's DNS servers, pings the server and stores the result in
 * [VpnUiState.pingResults] keyed by `server.key`.
 */
internal suspend fun VpnViewModel.pingServerWithPermit(
    sem: Semaphore,
    s: IndexedServer,
    idx: Int,
    checkUrl: String,
): Pair<IndexedServer, Long?> =
    sem.withPermit {
        val dns = resolveDns(s.subscription.dns)
        // The probe receives idx shifted by 300, not idx itself.
        val probeIndex = idx + 300
        val result = probe.pingServerAtIndex(s.server, dns, probeIndex, checkUrl)

        // The entry is stored even when latencyMs is null, so a failed ping still records a key.
        _uiState.update {
            it.copy(pingResults = it.pingResults + (s.key to result.latencyMs))
        }
        s to result.latencyMs
    }
