/*
 * Pings a list of servers concurrently and streams the results into the view model's UI state in
 * batches. Each async task holds a semaphore permit while it pings, caches the exit info and
 * records latency or error in pending maps shared under a mutex. A launched loop drains those maps
 * into the state every 350 ms. The finally block stops that loop and drains once more, so results
 * from after the last tick still land.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.ExitInfoCache
import cloud.raldaza.app.vpn.ExitInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

// Maximum number of simultaneous pings
private const val PING_CONCURRENCY = 6

/**
 * Probes all servers with up to [PING_CONCURRENCY] pings in parallel.
 *
 * The pings are gathered and applied to the UI in batches by a periodic job,
 * and one last time when the sweep ends.
 */
internal suspend fun CoroutineScope.runPingSweep(
    targets: List<IndexedValue<IndexedServer>>,
    model: VpnViewModel,
    selectedKey: String?,
    checkUrl: String,
    resolveExit: Boolean,
): List<Unit> {
    val sem = Semaphore(PING_CONCURRENCY)
    val pendingMutex = Mutex()
    val pendingPings = HashMap<String, Long>()
    // A null value marks a server whose earlier error should be removed on the next flush.
    val pendingErrors = HashMap<String, String?>()

    suspend fun flushPending() {
        val pings: Map<String, Long>
        val errs: Map<String, String?>
        pendingMutex.withLock {
            // Returns from flushPending, so an empty batch skips the state update.
            if (pendingPings.isEmpty() && pendingErrors.isEmpty()) return
            // Copying and clearing under the lock sends pings recorded during the update to the
            // next batch.
            pings = pendingPings.toMap()
            errs = pendingErrors.toMap()
            pendingPings.clear()
            pendingErrors.clear()
        }
        model._uiState.update { s ->
            val mergedErrors = s.serverPingErrors.toMutableMap().apply {
                errs.forEach { (k, v) ->
                    if (v == null) remove(k) else put(k, v)
                }
            }
            s.copy(
                pingResults = s.pingResults + pings,
                serverPingErrors = mergedErrors,
                selectedServerPing =
                    if (selectedKey != null && pings.containsKey(selectedKey)) {
                        pings[selectedKey]
                    } else {
                        s.selectedServerPing
                    },
            )
        }
    }

    val flushJob = launch {
        while (true) {
            delay(350L)
            flushPending()
        }
    }
    return try {
        targets.map { (i, srv) ->
            async {
                sem.withPermit {
                    val r = model.probe.pingServerAtIndex(
                        srv.server,
                        model.resolveDns(srv.subscription.dns),
                        index = i,
                        checkUrl = checkUrl,
                        resolveExit = resolveExit,
                    )
                    val key = srv.key
                    // A failed ping carries no exit info, so it never clears an earlier entry.
                    ExitInfoCache.put(key, ExitInfo(r.exitCountryCode, r.exitLocation))
                    pendingMutex.withLock {
                        if (r.latencyMs != null) {
                            pendingPings[key] = r.latencyMs
                            // Success queues a null error, so the flush clears any earlier error
                            // for this server.
                            pendingErrors[key] = null
                        } else {
                            // Used when the probe gives neither a latency nor an error message.
                            pendingErrors[key] = r.error ?: "Нет ответа"
                        }
                    }
                }
            }
        }.awaitAll()
    } finally {
        flushJob.cancel()
        flushPending()
    }
}
