package cloud.raldaza.app.ui.viewmodel

import android.os.SystemClock
import cloud.raldaza.app.vpn.state.VpnState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionStartCollector(private val viewModel: VpnViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Stamp the session start once per tunnel, back-dated by how long
        // the controller has already reported the tunnel as connected
        // (measured on the uptime clock), so the displayed timer doesn't
        // reset to 00:00:00.
        if (value && viewModel.uiState.value.sessionStartedAtRealtime == null) {
            val connectedState = viewModel.controller.state.value as? VpnState.Connected
            val connectedUptime = connectedState?.sinceUptimeMs
            // Example: connected at uptime 10000, now 12500, so offset 2500 ms and start =
            // elapsedRealtime minus 2500. A negative gap clamps to zero, never pushing the start
            // into the future.
            val offsetMs =
                if (connectedUptime != null) {
                    (SystemClock.uptimeMillis() - connectedUptime).coerceAtLeast(0L)
                } else {
                    // No Connected state means the timer starts from now.
                    0L
                }
            viewModel._uiState.update { s ->
                s.copy(
                    sessionStartedAtRealtime = SystemClock.elapsedRealtime() - offsetMs,
                )
            }
        }
        // Runs on every true emission, not just the first, so each one clears and restarts the
        // exit IP lookup.
        if (value) {
            // Reset the previous tunnel's exit IP details so the card waits
            // for the new tunnel's probe through it.
            viewModel._uiState.update { it.copy(exitIp = null, exitCountryCode = null, exitLocation = null) }
            viewModel.startExitIpLookup()
        }
    }
}
