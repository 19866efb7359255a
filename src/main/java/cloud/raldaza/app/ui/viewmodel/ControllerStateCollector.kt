/*
 * Mirrors controller VPN state into the view model. It tracks the active SOCKS port and resets any
 * speed test when a connection starts or ends. Unless the view model is orchestrating, it also
 * maps the state onto the UI connection fields and adopts the connected server as the selection.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.state.VpnState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ControllerStateCollector(private val viewModel: VpnViewModel) : FlowCollector<VpnState> {
    override suspend fun emit(state: VpnState) {
        val connected = state is VpnState.Connected
        // Connecting and Disconnecting keep the previous port; only Connected sets it and only
        // Disconnected clears it.
        viewModel.activeSocksPort = when {
            connected -> state.socksPort
            state is VpnState.Disconnected -> null
            else -> viewModel.activeSocksPort
        }
        val connecting = state is VpnState.Connecting
        // This runs before the orchestrating check, so a speed test is reset even while the view
        // model drives the connection itself.
        if ((connecting || state is VpnState.Disconnected) &&
            (viewModel.speedTestJob != null || viewModel.uiState.value.speedTest.status != SpeedTestState.Status.IDLE)
        ) {
            viewModel.speedTestJob?.cancel(); viewModel.speedTestJob = null
            viewModel._uiState.update { it.copy(speedTest = SpeedTestState()) }
        }

        if (viewModel.orchestrating) return

        viewModel._uiState.update { current ->
            current.copy(
                connectionState = when {
                    connecting -> ConnectionState.CONNECTING
                    connected -> ConnectionState.CONNECTED
                    state is VpnState.Disconnecting || state is VpnState.Disconnected ->
                        ConnectionState.DISCONNECTED
                    else -> throw NoWhenBranchMatchedException()
                },
                connectionStageText = if (connecting) state.stage else null,
                hasConnectionError = if (state is VpnState.Disconnected) false else current.hasConnectionError,
            )
        }

        if (connected) {
            val key = state.server.key
            val selected = viewModel.uiState.value.indexedServers().firstOrNull { it.key == key }?.server
            // Skipped when the connected server is missing from the indexed list or already
            // selected, so persisting, the exit IP lookup and the ping recheck run only on a real
            // change.
            if (selected != null && viewModel.uiState.value.selectedServerKey != key) {
                viewModel._uiState.update { it.copy(selectedServerKey = key, selectedServer = selected, selectedServerPing = it.pingResults[key]) }
                viewModel.persistSelectedServerKey(key)
                viewModel.startExitIpLookup()
                if (viewModel.uiVisible.value) {
                    viewModel.maybeRecheckActivePing()
                }
            }
        }
    }
}
