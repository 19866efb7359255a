/*
 * Emits periodic wakes until the scope stops being active.
 */
package cloud.raldaza.app.vpn.watchdog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Будит цикл раз в probeIntervalMs, пока scope активен. */
internal suspend fun ConnectionWatchdog.tickProbes(scope: CoroutineScope, wake: Channel<Unit>) {
    while (scope.isActive) {
        // The delay comes before the send, so the first wake arrives one interval after start.
        delay(timings.probeIntervalMs)
        wake.trySend(Unit)
    }
}
