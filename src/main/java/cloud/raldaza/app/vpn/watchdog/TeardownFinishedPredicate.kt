package cloud.raldaza.app.vpn.watchdog

import cloud.raldaza.app.vpn.state.VpnState

/**
 * Предикат ожидания в [EmergencyReconnector]: истинен, как только [VpnState]
 * вышел из [VpnState.Disconnecting].
 */
internal class TeardownFinishedPredicate : suspend (VpnState) -> Boolean {
        /**
         * True for Connected and Connecting too, not only Disconnected.
         */
        override suspend fun invoke(state: VpnState): Boolean = state !is VpnState.Disconnecting
    }
