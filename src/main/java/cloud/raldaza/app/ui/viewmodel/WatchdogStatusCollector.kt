package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.watchdog.ConnectionWatchdog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Maps watchdog status onto the recovery message and reconnecting flag of the UI state.
 */
internal class WatchdogStatusCollector(private val viewModel: VpnViewModel) : FlowCollector<ConnectionWatchdog.Status> {
    override suspend fun emit(status: ConnectionWatchdog.Status) {
        // Only surface watchdog status while it is recovering; any other
        // phase clears the message and the reconnecting flag.
        val active = status.phase == ConnectionWatchdog.Phase.RECOVERING
        // reconnecting is true only when recovering and the status itself reports reconnecting.
        viewModel._uiState.update {
            it.copy(
                watchdogMessage = if (active) status.message else null,
                watchdogReconnecting = active && status.reconnecting,
            )
        }
    }
}
