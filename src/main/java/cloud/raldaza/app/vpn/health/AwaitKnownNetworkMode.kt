/*
 * Suspends until the network-mode flow emits a mode that KnownNetworkModeCheck accepts, meaning
 * anything but UNKNOWN, and returns that first mode.
 */
package cloud.raldaza.app.vpn.health

import cloud.raldaza.app.vpn.net.NetworkMode
import cloud.raldaza.app.vpn.net.NetworkModeDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

private class AwaitKnownNetworkMode {
    suspend operator fun invoke(scope: CoroutineScope): NetworkMode {
        return NetworkModeDetector.mode.first { KnownNetworkModeCheck().invoke(it) }
    }
}
