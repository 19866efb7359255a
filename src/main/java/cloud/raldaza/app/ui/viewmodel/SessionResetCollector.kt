package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionResetCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<Boolean> {
    /**
     * Ignores false emissions. On a disconnect, drops the exit-IP job and clears per-session
     * traffic, exit IP and the session start, so the next session's timer starts anew.
     */
    override suspend fun emit(disconnected: Boolean) {
        if (!disconnected) return
        viewModel.exitIpJob?.cancel()
        viewModel.exitIpJob = null
        viewModel._uiState.update {
            it.copy(
                traffic = VpnTrafficState(),
                exitIp = null,
                sessionStartedAtRealtime = null,
            )
        }
    }
}
