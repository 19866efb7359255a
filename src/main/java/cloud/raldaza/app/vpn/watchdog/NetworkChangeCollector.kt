/*
 * Records a network change on the watchdog, then wakes the waiting loop through the wake channel.
 */
package cloud.raldaza.app.vpn.watchdog

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Помечает отложенное изменение сети и будит цикл. */
internal class NetworkChangeCollector(
    private val watchdog: ConnectionWatchdog,
    private val wake: Channel<Unit>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The flag is set before the send, so a woken loop already sees it.
        watchdog.pendingNetworkChange = true
        // trySend never suspends; if it fails, the flag still records the change.
        wake.trySend(Unit)
    }
}
