package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.ExitInfoCache
import cloud.raldaza.app.vpn.ExitInfo
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

private suspend fun VpnViewModel.pingServer(
    semaphore: Semaphore,
    indexedServer: IndexedServer,
    portIndex: Int,
    checkUrl: String,
    resolveExit: Boolean,
    pendingLock: Mutex,
    pendingLatencies: java.util.HashMap<String, Long?>,
    pendingErrors: java.util.HashMap<String, String?>,
) {
    // The permit caps concurrent probes; DNS resolution also runs inside it.
    semaphore.withPermit {
        val dns = resolveDns(indexedServer.subscription.dns)
        val outcome = probe.pingServerAtIndex(
            server = indexedServer.server,
            clientDns = dns,
            portIndex = portIndex,
            testUrl = checkUrl,
            tryResolveExit = resolveExit,
        )
        // Caches exit info only for a successful ping with a country or location, so failures
        // never clear an earlier entry.
        if (outcome.latencyMs != null && (outcome.exitCountryCode != null || outcome.exitLocation != null)) {
            ExitInfoCache.put(indexedServer.key, ExitInfo(outcome.exitCountryCode, outcome.exitLocation))
        }
        // These maps are shared with the flusher, so both writes happen under the lock.
        pendingLock.withLock {
            pendingLatencies[indexedServer.key] = outcome.latencyMs
            // A success clears any stale error for this key.
            pendingErrors[indexedServer.key] = if (outcome.latencyMs == null) outcome.error else null
        }
    }
}
