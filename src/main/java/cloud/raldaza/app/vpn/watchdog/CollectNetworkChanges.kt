/*
 * Passes each networkChanges emission to a NetworkChangeCollector and suspends until that flow
 * completes.
 */
package cloud.raldaza.app.vpn.watchdog

import kotlinx.coroutines.channels.Channel

internal suspend fun ConnectionWatchdog.collectNetworkChanges(wake: Channel<Unit>) {
    networkChanges.collect(NetworkChangeCollector(this, wake))
}
