/*
 * Writes each emitted network mode into the UI state, overwriting the previous mode and leaving
 * every other field unchanged.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.net.NetworkMode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NetworkModeCollector(private val viewModel: VpnViewModel) : FlowCollector<NetworkMode> {
    override suspend fun emit(mode: NetworkMode) {
        viewModel._uiState.update {
            it.copy(
                networkMode = mode,
            )
        }
    }
}
