/*
 * Launches one coroutine per server that resolves its subscription DNS and probes latency, with
 * the shared semaphore capping how many run at once. Every result is merged into the view model's
 * UI state. Servers that answered and are not excluded are sent to the channel, which is closed
 * once all coroutines finish so a consumer loop can end.
 */
package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

/** Pings [pingable] in parallel, limited by [semaphore]; sends responsive servers to [responsive], closes channel when done. */
internal class PingJob(
    private val pingable: List<IndexedServer>,
    private val responsive: Channel<IndexedServer>,
    private val semaphore: Semaphore,
    private val model: VpnViewModel,
    private val checkUrl: String,
    private val excludedKeys: Set<String>,
) {
    suspend fun CoroutineScope.pingAll() {
        pingable.mapIndexed { idx, item ->
            launch {
                semaphore.acquire()
                try {
                    val resolvedDns = model.resolveDns(item.subscription.dns)
                    // Each probe gets a distinct index of 300 plus the list position, e.g. 302 for
                    // the third server.
                    val result = model.probe.pingServerAtIndex(item.server, resolvedDns, 300 + idx, checkUrl)
                    // Through update, concurrent coroutines don't overwrite each other's entries;
                    // a null latency is recorded too.
                    model._uiState.update { it.copy(pingResults = it.pingResults + (item.key to result.latencyMs)) }
                    if (result.latencyMs != null && item.key !in excludedKeys) {
                        responsive.send(item)
                    }
                } finally {
                    // Releasing in finally frees the permit even when resolving or probing throws.
                    semaphore.release()
                }
            }
        }.joinAll()
        // Closing only after joinAll ensures no send follows the close.
        responsive.close()
    }
}
